/*
 * Keeps one list adapter per home-screen widget and turns each adapter's data changes into
 * throttled widget refreshes. Binding, resuming, pausing and refresh taps all pass through
 * requestData, which resets three visibility flags that subclasses read when they build views.
 * AdapterHelper pairs each widget id with its adapter and a single DataSetObserver; swapping
 * adapters moves that observer from the old adapter to the new one. onDestroy detaches the
 * observers from adapters of widgets still installed before the base class tears down.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ifx.R;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.HashMap;
import java.util.Map;

public abstract class ThemeAwareListService extends ThemeAwareService {

    /**
     * Starts with ACTION_UPDATE but never equals it, so only the override of handleIntent here
     * acts on it; the base class's exact match for the update action does not apply.
     */
    public static final String ACTION_REFRESH = ACTION_UPDATE + ".REFRESH";

    /**
     * In-process clients cast the binder to LocalBinder and call getService to reach this service
     * directly.
     */
    protected final IBinder mBinder = new LocalBinder();

    /**
     * Initial state: no loading indicator, navigation panel shown, no empty view; requestData
     * changes all three.
     */
    private boolean indicatorVisible = false;

    private boolean navPanelVisible = true;

    private boolean indicatorEmpty = false;

    private final AdapterHelper mAdapterHelper = new AdapterHelper();

    public IBinder onBind(Intent intent) {
        Log.widget(TAG, "onBind");
        // Each bind asks for fresh data, so the view shows loading until a subclass reports data.
        requestData(true);
        return mBinder;
    }

    class LocalBinder extends Binder {

        public ThemeAwareListService getService() {
            return ThemeAwareListService.this;
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.widget(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Target of the per-widget list intent built in getListViewIntent.
     */
    protected abstract Class getProxyServiceClass();

    public abstract PendingIntent getWidgetAction(int widgetId);

    public abstract PendingIntent getDefaultWidgetAction(int widgetId);

    public synchronized void onDestroy() {

        // Only widgets the manager still reports are visited; each one's observer is detached so
        // adapters stop calling back into a destroyed service.
        int[] widgetsIds = getWidgetsIds();
        if (widgetsIds != null && widgetsIds.length > 0) {
            for (int widgetId : widgetsIds) {
                RemoteListAdapter adapter = getListAdapter(widgetId);
                if (adapter == null)
                    Log.w(TAG, "No adapter found for widget id:" + widgetId + ", impossible to unregister observer");
                else {
                    DataSetObserver observer = getDataObserver(widgetId);
                    if (observer != null) {
                        adapter.unregisterDataSetObserver(observer);
                    }
                }
            }
        }
        // Runs last because the base onDestroy unregisters the configuration receiver.
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
        requestData(true);
    }

    public void onPause() {
        super.onPause();
        requestData(false);
    }

    /**
     * this is the visible component refreshing data, implementation is
     * responsible when to stop invalidate until data available
     */
    protected void requestData(boolean clean) {
        // Base behaviour only resets flags: no empty view, loading shown, navigation hidden.
        // Overrides decide when data has arrived and restore them.
        setEmptyView(false);
        setLoadingIndicatorVisible(true);
        setNavPanelVisible(false);

    }

    @Override
    RemoteViews getDefaultView(int widgetId) {
        RemoteViews widget = getInflater().inflate(getLayoutId());
        // Targets the concrete subclass, so the tap comes back to this same service's
        // onStartCommand.
        Intent refreshIntent = new Intent(this, getClass());
        refreshIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        refreshIntent.setAction(ACTION_REFRESH);
        // Carries every widget id of the provider, so after handleIntent accepts the refresh,
        // onStartCommand invalidates all of them, not just the tapped one.
        refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(getApplicationContext()).getAppWidgetIds(getProvider()));
        // Request code widgetId gives each widget its own PendingIntent; FLAG_UPDATE_CURRENT
        // replaces the id extras if the intent already exists.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), widgetId, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        widget.setOnClickPendingIntent(R.id.WidgetRefreshButton, pendingIntent);
        // The indicator and the empty view share one action, so tapping either opens the same
        // default target.
        PendingIntent intent = getDefaultWidgetAction(widgetId);
        widget.setOnClickPendingIntent(R.id.indicator, intent);
        widget.setOnClickPendingIntent(android.R.id.empty, intent);

        PendingIntent pendingIntentt = getPendingIntentTemplate(widgetId);
        // List rows supply only fill-in intents; this template is merged with each row's intent
        // when it is tapped.
        widget.setPendingIntentTemplate(R.id.list, pendingIntentt);
        return widget;
    }

    protected void enableNavPanelIfPossible(RemoteViews remoteViews) {
        // INVISIBLE rather than GONE, so the panel keeps its space in the layout while hidden.
        remoteViews.setInt(R.id.navigationContainer, "setVisibility", isNavPanelVisible() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return false;
        }

        if (ACTION_REFRESH.equals(intent.getAction())) {
            // Handled before super, so isNewWidget in the base class does not run for refresh
            // taps.
            requestData(true);
            Log.widget(TAG, "Handled - widget refresh action " + intent.getAction());
            return true;
        } else
            return super.handleIntent(intent);
    }

    @Override
    protected RemoteViews setRemoteAdapter(RemoteViews widget, int widgetId) {
        widget.setRemoteAdapter(widgetId, R.id.list, getListViewIntent(widgetId));
        return widget;
    }

    Intent getListViewIntent(int widgetId) {
        Intent proxyIntent = new Intent(getApplicationContext(), getProxyServiceClass());
        // A distinct action per widget keeps each widget's intent unequal under
        // Intent.filterEquals, which the platform uses to tell remote adapters apart; with one
        // shared action, widgets could be served by the same adapter.
        proxyIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE + ".ID_" + widgetId);
        proxyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return proxyIntent;
    }

    public synchronized RemoteListAdapter getListAdapter(int widgetId) {
        return mAdapterHelper.getListAdapter(widgetId);
    }

    public synchronized RemoteListAdapter getListAdapter() {
        return mAdapterHelper.getListAdapter();
    }

    public synchronized void setListAdapter(int widgetId, RemoteListAdapter adapter) {
        Log.widget(TAG, "Set adapter for widget " + widgetId);
        mAdapterHelper.setListAdapter(widgetId, adapter);
    }

    private class AdapterHelper {

        private final Map<Integer, RemoteListAdapter> mAdapters = new HashMap<Integer, RemoteListAdapter>();
        private final Map<Integer, DataSetObserver> mObservers = new HashMap<Integer, DataSetObserver>();

        public synchronized RemoteListAdapter getListAdapter(int widgetId) {
            return mAdapters.get(widgetId);
        }

        /**
         * Returns the adapter of the first widget the manager reports, or null when none is
         * installed or that widget has no adapter yet.
         */
        public synchronized RemoteListAdapter getListAdapter() {
            int[] widgetsIds = getWidgetsIds();
            if (widgetsIds.length == 0) return null;
            int key = widgetsIds[0];
            return mAdapters.get(key);
        }

        public synchronized void setListAdapter(int widgetId, RemoteListAdapter adapter) {
            // Before replacing an adapter, this widget's observer is detached from the old one so
            // stale adapters no longer trigger refreshes.
            if (mAdapters.containsKey(widgetId)) {
                Log.widget(TAG, "Unregister observer from old data adapter");
                mAdapters.get(widgetId).unregisterDataSetObserver(getDataObserver(widgetId));
            }
            mAdapters.put(widgetId, adapter);
            Log.widget(TAG, "Register observer for new adapter");
            // The adapter must be non-null. The observer is the same object as before, so its
            // throttle timing carries over to the new adapter.
            adapter.registerDataSetObserver(getDataObserver(widgetId));
        }

        /**
         * Creates the observer lazily, one per widget id, and reuses it afterwards.
         */
        DataSetObserver getDataObserver(int widgetId) {
            if (!mObservers.containsKey(widgetId)) {
                mObservers.put(widgetId, new RemoteViewsListObserver(widgetId));
                Log.widget(TAG, "Data observer created.");
            }
            return mObservers.get(widgetId);
        }
    }

    protected void dataSetChange(int widgetId) {
        // Negative ids are rejected; zero and positive ids are notified.
        if (widgetId < 0) {
            Log.w(TAG, "Impossible notify dataset change without widget id");
            return;
        }
        // widget view need refresh
        AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.root);
        // Both the root and the list are notified, so the collection views under each id refetch
        // their data.
        AppWidgetManager.getInstance(getApplicationContext()).notifyAppWidgetViewDataChanged(new int[]{widgetId}, R.id.list);
        Log.widget(TAG, "Remote list notified - id:" + widgetId);
    }

    private class RemoteViewsListObserver extends DataSetObserver {

        /**
         * Upper limit, in milliseconds, of the growing minimum gap between refreshes.
         */
        private static final int UPDATE_LIST_THRESHOLD = 30000;
        private long lastUpdateTime = 0;
        private int currentThreshold = 0;
        private final int widgetId;

        RemoteViewsListObserver(int widgetId) {
            this.widgetId = widgetId;
        }

        @Override
        public void onChanged() {
            long currentTime = System.currentTimeMillis();
            // The gap starts at 0 and grows by 3000 ms after each accepted change until it reaches
            // 30000. The first change refreshes at once, the next is accepted 3 s later, then 6 s,
            // 9 s, and so on up to 30 s. Changes that arrive earlier are dropped. Within this
            // class the gap only grows.
            if (currentTime >= (lastUpdateTime + currentThreshold)) {
                if (currentThreshold < UPDATE_LIST_THRESHOLD)
                    currentThreshold += 3000;
                lastUpdateTime = currentTime;
                Log.widget(TAG, "Widget id:" + widgetId + " dataset change update at " + lastUpdateTime);
                dataSetChange(widgetId);
            }
        }

        @Override
        public void onInvalidated() {
            // An invalidated data set triggers a partial rebuild of the widget through the base
            // class.
            invalidate(widgetId);
        }

    }

    DataSetObserver getDataObserver(int widgetId) {
        return mAdapterHelper.getDataObserver(widgetId);
    }

    public SessionSettings getSessionSettings() {
        return getController().getApplication().getSessionSettings();
    }

    /**
     * sets visibility of indicator ( progress.. something like "Loading...")
     *
     * @param indicatorVisible - visibility
     */
    public void setLoadingIndicatorVisible(boolean indicatorVisible) {
        Log.widget(TAG, "indicator " + (indicatorVisible ? "visible" : "invisible"));
        this.indicatorVisible = indicatorVisible;
    }

    /**
     * sets visibility of navigation panel ("Back [buy] [sell]"
     *
     * @param navPanelVisible - visibility
     */
    public void setNavPanelVisible(boolean navPanelVisible) {
        this.navPanelVisible = navPanelVisible;
    }

    /**
     * visibility of empty view ( view when no content present, ex "No events")
     *
     * @param indicatorEmpty - visibility
     */
    public void setEmptyView(boolean indicatorEmpty) {
        this.indicatorEmpty = indicatorEmpty;
    }

    /**
     * test of visibility indicator reflection, should be used in enabling
     * proper layout views
     *
     * @return True - visibility
     */
    public boolean isLoadingIndicatorVisible() {
        return indicatorVisible;
    }

    /**
     * test of visibility navigation panel reflection, should be used in
     * enabling proper layout views
     *
     * @return True - visibility
     */
    public boolean isNavPanelVisible() {
        return navPanelVisible;
    }

    /**
     * test of visibility empty view reflection, should be used in enabling
     * proper layout views
     *
     * @return True - visibility
     */
    public boolean isEmptyView() {
        return indicatorEmpty;
    }

    protected PendingIntent getPendingIntentTemplate(int widgetId) {
        // Default template: an empty intent with request code 0, so every widget of this service
        // shares it unless a subclass overrides this.
        return PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
