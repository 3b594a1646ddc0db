/*
 * Feeds a home-screen collection widget by passing each RemoteViewsFactory query to a
 * RemoteListAdapter owned by a bound ThemeAwareListService. onDataSetChanged starts the binding,
 * and the ServiceConnection stores the service in mLink once it connects. getAdapter reads that
 * link on every query and picks the per-widget adapter when a widget id was given. Until the
 * connection arrives, or after a disconnect or onDestroy, queries return empty defaults: zero
 * counts, id 0, null views and no stable ids.
 */
package com.garvatix.ifx.widget.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.garvatix.Log;
import com.garvatix.ifx.widget.adapter.RemoteListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

class VirtualFactory implements RemoteViewsService.RemoteViewsFactory {
    private final String TAG = getClass().getSimpleName();
    /**
     * -1 means no widget id was given, so getAdapter asks the service for its shared adapter
     * instead of a per-widget one.
     */
    private int mWidgetId = -1;

    /**
     * mLink becomes usable only after onServiceConnected, which casts the binder to
     * ThemeAwareListService.LocalBinder, so the bound class must return that binder type.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            Log.widget(TAG, "Connected to update service: " + name.flattenToString());
            mLink = ((ThemeAwareListService.LocalBinder) service).getService();
            mBound.set(true);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            mLink = null;
            Log.widget(TAG, "Disconnected from update service: " + name.flattenToString());
            mBound.set(false);
        }
    };

    private final Class mBoundService;
    private final Context mContext;
    private ThemeAwareListService mLink;
    /**
     * Set as soon as bindService succeeds, before the connection callback, so it can be true while
     * mLink is still null; onDataSetChanged uses it to avoid binding twice.
     */
    private final AtomicBoolean mBound = new AtomicBoolean(false);

    VirtualFactory(Class boundTo, Context ctxt, int widgetId) {
        mWidgetId = widgetId;
        mBoundService = boundTo;
        mContext = ctxt;
    }

    VirtualFactory(Class boundTo, Context ctxt) {
        mBoundService = boundTo;
        mContext = ctxt;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#getCount()
     */
    @Override
    public int getCount() {
        RemoteListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        long rv = 0;

        RemoteListAdapter adapter = getAdapter();
        // Positions at or beyond the adapter's count return id 0 instead of reaching the adapter.
        if (adapter != null && position < adapter.getCount()) {
            rv = adapter.getItemId(position);
        }
        return rv;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#getLoadingView()
     */
    @Override
    public RemoteViews getLoadingView() {
        RemoteListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getLoadingView() : null;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewAt(int)
     */
    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews rv = null;
        RemoteListAdapter adapter = getAdapter();
        // Out-of-range positions return null instead of reaching the adapter.
        if (adapter != null && position < adapter.getCount()) {
            rv = adapter.getViewAt(position);
        }
        return rv;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        RemoteListAdapter adapter = getAdapter();
        return adapter != null ? adapter.getViewTypeCount() : 0;
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#hasStableIds()
     */
    @Override
    public boolean hasStableIds() {
        RemoteListAdapter adapter = getAdapter();
        return adapter != null && adapter.hasStableIds();
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#onCreate()
     */
    @Override
    public void onCreate() {
        /*
         * Noop
         */
    }

    /**
     * Binds to the update service if not bound yet.
     *
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDataSetChanged()
     */
    @Override
    public void onDataSetChanged() {
        Log.widget(TAG, "onDataSetChanged called. Binding to update service: " + mBoundService.getName());
        // Only the first call binds. The adapter becomes reachable later, when the callback fills
        // mLink, so this refresh may still see no data.
        if (!mBound.get()) {
            bind();
        }
    }

    /*
     * @see android.widget.RemoteViewsService.RemoteViewsFactory#onDestroy()
     */
    @Override
    public void onDestroy() {
        Log.widget(TAG, "onDestroy called.");
        // Dropping the link sends every later query down getAdapter's null path, so it returns the
        // empty defaults.
        mLink = null;
    }

    /**
     * Fetches the adapter for the widget or returns null if the Service object
     * has not yet been set or is disconnected.
     *
     * @return - Adapter for widget view, or null
     */
    private RemoteListAdapter getAdapter() {

        // Reading the field once into a local means a disconnect on another thread cannot turn it
        // null between the check and the call.
        ThemeAwareListService svc = mLink;
        RemoteListAdapter adapter = null;
        if (mWidgetId == -1) {
            if (svc != null) {
                adapter = svc.getListAdapter();
            }
        } else {
            if (svc != null) {
                adapter = svc.getListAdapter(mWidgetId);
            }
        }
        return adapter;
    }

    /**
     * Attempts to bind the factory to the update service using
     * the class object. Once connected, the service is kept as the link.
     */
    void bind() {
        Log.w(TAG, "bind to position service");
        Intent intent = new Intent(mContext, mBoundService);
        boolean bound = mContext.bindService(intent, mConnection, 32);
        // Stores the bindService result before the connection arrives; on failure mBound stays
        // false, so the next onDataSetChanged tries again.
        mBound.set(bound);
        if (!bound) {
            Log.widget(TAG, "Can't bind to update service: " + mBoundService.getName());
        }
    }

    /**
     * Unbinds from the update service if currently bound.
     */
    void unBind() {
        // The flag guard means unbindService is only called after a successful bind.
        if (mBound.get()) {
            mBound.set(false);
            mContext.unbindService(mConnection);
            Log.w(TAG, "unbind from position service");
        }
    }
}
