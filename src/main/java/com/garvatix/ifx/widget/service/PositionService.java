/*
 * Keeps the open-positions home-screen widgets in step with the trading controller. On creation it
 * installs a list adapter for each widget and registers for open positions, market information,
 * streaming prices and trade margins; on destroy it unregisters and unsubscribes from all markets.
 * New position lists are turned into adapter rows, after which cached prices and margins are
 * requested and the rows' markets are streamed, and later callbacks patch each widget's adapter in
 * place. A shared-preference flag chooses between a plain and an amalgamated adapter and the
 * matching toggle icon. Widget clicks come back as service intents for the toggle, an
 * account-picker dialog and the chosen account, which switches the current account and re-requests
 * positions.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradingAccountDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.SessionSettings;
import com.garvatix.ifx.widget.adapter.WAmalgamatedPositionAdapter;
import com.garvatix.ifx.widget.adapter.WPositionAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extends the theme-aware list service; most listener callbacks below loop over getWidgetsIds and
 * update each widget's adapter, skipping ids that have none.
 */
public class PositionService extends ThemeAwareListService implements
        OpenPositionsListener, TradeMarginListener, MarketStreamingListener,
        MarketInformationListener {

    /**
     * Preference key for the amalgamated flag, default false; toggleAmalgamatedMode writes it,
     * while applyAmalgamatedMode, setAmalgamatedImage and onThemeApply read it.
     */
    public static final String PREFERENCE_AMALGAMATED_MODE = "widget_preference_amalgamated_mode";

    /**
     * In-memory copy of the preference; toggleAmalgamatedMode flips this copy and persists it, so
     * it must match the stored value for the toggle to invert it correctly.
     */
    private boolean amalgamated_mode;

    /**
     * Drawable resource id of the toggle icon currently in effect, always one of the two ids
     * below.
     */
    protected int mode;

    /**
     * Resolved from the theme in onThemeApply; 0 when the theme does not define the attribute.
     */
    private int notAmalgamatedDrawableId;

    private int amalgamatedDrawableId;

    /**
     * Action of the toggle button's pending intent, consumed in handleIntent.
     */
    public static final String ACTION_POSITIONS_AMALGAMATED = "android.appwidget.action.APPWIDGET_UPDATE.POSITIONS_AMALGAMATED";

    /**
     * Action set on the activity intents that the widget and its rows open.
     */
    public static final String ACTION_PICK_ACTIVITY_POSITION = "android.intent.action.PICKACTIVITY.POSITION";

    @Override
    public void onCreate() {
        super.onCreate();
        // Installs an adapter for each widget that already exists when the service starts.
        int[] ids = getWidgetsIds();
        if (ids.length > 0) {
            for (int id : ids) {
                applyAmalgamatedMode(id);
            }
        }

        // Adapters are installed first so callbacks delivered after registration can find one for
        // each existing widget.
        Controller controller = getController();
        controller.addTradeMarginListener(this);
        controller.addOpenPositionsListener(this);
        controller.addMarketStreamingListener(this);
        controller.addMarketInformationListener(this);
    }

    @Override
    public void onDestroy() {
        Controller controller = getController();
        controller.removeTradeMarginListener(this);
        controller.removeOpenPositionsListener(this);
        controller.removeMarketStreamingListener(this);
        controller.removeMarketInformationListener(this);

        super.onDestroy();
        // Runs after the base teardown and drops every market subscription on the controller, not
        // only the ones this service started.
        Controller.getInstance().unsubscribeFromAllMarkets();
    }

    @Override
    public PendingIntent getDefaultWidgetAction(int appWidgetId) {
        Intent activityIntent = new Intent(this, DealsListsActivity.class);
        activityIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.setAction(ACTION_PICK_ACTIVITY_POSITION);
        // Using the widget id as request code keeps one PendingIntent per widget;
        // FLAG_UPDATE_CURRENT refreshes its extras when one already exists. getWidgetAction builds
        // the same intent.
        return PendingIntent.getActivity(getApplicationContext(), appWidgetId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public PendingIntent getWidgetAction(int appWidgetId) {
        Intent activityIntent = new Intent(this, DealsListsActivity.class);
        activityIntent
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.setAction(ACTION_PICK_ACTIVITY_POSITION);
        return PendingIntent.getActivity(getApplicationContext(), appWidgetId, activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(int appWidgetId) {
        // Row clicks reuse the same activity intent as the widget itself.
        return getWidgetAction(appWidgetId);
    }

    /**
     * Reads the flag, builds the matching adapter type, carries over the old adapter's rows,
     * installs it and asks for market information for the markets those rows reference.
     */
    private void applyAmalgamatedMode(int id) {

        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());

        amalgamated_mode = settings.getBoolean(PREFERENCE_AMALGAMATED_MODE, Boolean.FALSE);

        // Null for a widget that has no adapter yet, in which case the new adapter starts empty.
        WPositionAdapter curent = (WPositionAdapter) getListAdapter(id);
        WPositionAdapter newAdapter;
        if (amalgamated_mode) {
            Log.widget(TAG, "Amalgamated applied");
            mode = amalgamatedDrawableId;
            newAdapter = new WAmalgamatedPositionAdapter(getThemedContext());
        } else {
            Log.widget(TAG, "Not amalgamated applied");
            mode = notAmalgamatedDrawableId;
            newAdapter = new WPositionAdapter(getThemedContext());
        }

        // Carry the positions over from the previous adapter
        if (curent != null) {
            // Notifications are off during the bulk add and switched back on before the explicit
            // notifyDataSetChanged at the end.
            newAdapter.setNotifyOnChange(false);
            List<OpenPositionsAdapterDTO> positions = curent.getPositionList();
            newAdapter.addAll(positions);
            newAdapter.setNotifyOnChange(true);
            Log.widget(TAG, "Positions extracted from old adapter " + positions.size());
        }

        setListAdapter(id, newAdapter);

        // Null or empty ids skip the request; a reply arrives through updateMarketInformation.
        int[] marketIds = newAdapter.getMarketIds();
        if (marketIds != null && marketIds.length > 0) {
            getController().requestMarketInformation(marketIds);
        }
        Log.d(TAG, "Set adapters to " + id);
        newAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean handleIntent(Intent intent) {
        if (intent != null && intent.getAction() != null) {
            boolean handled = super.handleIntent(intent);
            if (handled) {
                return true;
            }
            // The toggle applies to every widget of this service, not only to the ids carried by
            // the intent.
            if (ACTION_POSITIONS_AMALGAMATED.equals(intent.getAction())) {
                toggleAmalgamatedMode(getWidgetsIds());
                return true;
            } else if ("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW".equals(intent.getAction())) {
                ThemeAwareService.Dialog dialog = new ThemeAwareService.Dialog();

                Bundle extras = intent.getExtras();
                int ids[] = getWidgetIds(extras);

                List<ApiTradingAccountDTO> accounts = Controller.getInstance()
                        .getOpenedTradingAccountsForCurrentClientAccount();

                List<String> names = new ArrayList<String>(accounts.size());
                for (ApiTradingAccountDTO acc : accounts) {
                    names.add(acc.getTradingAccountCode());
                }
                dialog.setHeader(getResources().getString(R.string.please_select_account));
                dialog.addItems(names);

                for (int index = 0; index < names.size(); index++) {
                    // Each item gets its own action with the account code appended, because
                    // intents that differ only in extras would match and, with request code 0 and
                    // FLAG_UPDATE_CURRENT, collapse into one PendingIntent.
                    Intent clickIntent = new Intent(getApplicationContext(), PositionService.class);
                    clickIntent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED."
                            + names.get(index));
                    clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                    clickIntent.putExtra("customInfo", names.get(index));
                    PendingIntent pintent = PendingIntent.getService(getApplicationContext(), 0,
                            clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    dialog.setAction(names.get(index), pintent);
                }

                showDialog(dialog);
                return true;
            } else if (intent.getAction() != null
                    && intent.getAction().contains("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SELECTED")) {
                Bundle extras = intent.getExtras();

                // The code comes from the customInfo extra; an unknown code leaves the settings
                // untouched but still closes the dialog.
                String name = extras.getString("customInfo");
                ApiTradingAccountDTO account = Controller.getInstance().findTradingAccountByCode(
                        name);

                SessionSettings settings = Controller.getInstance().getApplication()
                        .getSessionSettings();
                if (account != null) {
                    // The account id is compared as a string with the stored session id, so
                    // choosing the already active account does nothing.
                    String id = "" + account.getTradingAccountId();
                    Controller controller = Controller.getInstance();
                    if (!id.equals(settings.getCurrentAccountId())) {
                        settings.setCurrentAccountId(id);
                        settings.setCurrentAccountDisplayName(account.getTradingAccountCode());

                        controller.resetAccountStreaming();
                        controller.swapAccountStreamingCache();
                        requestPositions(getController().getApplication().getSessionSettings()
                                .getCurrentAccountId());
                    }
                }
                dismissDialog();
                return true;
            }
        }
        // Reached for a null intent, a null action or an action none of the branches recognise.
        return false;
    }

    @Override
    protected void onNewWidgetInit(int[] ids) {
        super.onNewWidgetInit(ids);
        if (ids.length > 0) {
            for (int id : ids) {
                applyAmalgamatedMode(id);
            }
        }
        requestData(true);
    }

    /**
     * Flips and persists the flag, then rebuilds every listed widget's adapter and asks for cached
     * prices and margins to fill them again.
     */
    public void toggleAmalgamatedMode(int[] ids) {
        amalgamated_mode = !amalgamated_mode;

        Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit();
        editor.putBoolean(PREFERENCE_AMALGAMATED_MODE, amalgamated_mode);
        // commit writes synchronously, which matters because applyAmalgamatedMode re-reads the
        // preference immediately below.
        editor.commit();

        for (int id : ids) {

            applyAmalgamatedMode(id);

            dataSetChange(id);
        }

        // Cached prices and margins come back through marketUpdated and updateTradeMargin,
        // reaching the newly installed adapters.
        getController().requestMarketStreamingCache(this);
        getController().requestTradeMarginCache(this);
    }

    @Override
    RemoteViews getDefaultView(int id) {
        RemoteViews view = super.getDefaultView(id);

        Intent intent = new Intent(this, PositionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(ACTION_POSITIONS_AMALGAMATED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
                getApplicationContext()).getAppWidgetIds(getProvider()));
        // Both intents use request code 0; their different actions keep the two PendingIntents
        // apart.
        PendingIntent pend = PendingIntent.getService(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.WidgetAmalgamatedMode, pend);

        intent = new Intent(this, PositionService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW");
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(
                getApplicationContext()).getAppWidgetIds(getProvider()));
        pend = PendingIntent.getService(getApplicationContext(), 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // enableAccountsIfPossible later rebinds this button with a per-widget intent when several
        // accounts are open.
        view.setOnClickPendingIntent(R.id.accountButton, pend);
        view.setInt(R.id.indicator, "setVisibility", View.VISIBLE);

        return view;
    }

    @Override
    RemoteViews onWidgetViewUpdate(int appWidgetId, RemoteViews view) {

        RemoteViews result = super.onWidgetViewUpdate(appWidgetId, view);
        enableAccountsIfPossible(result, appWidgetId);
        result.setInt(R.id.indicator, "setVisibility",
                isLoadingIndicatorVisible() ? View.VISIBLE : View.GONE);
        result.setInt(R.id.WidgetRefreshButton, "setVisibility", isNavPanelVisible() ? View.VISIBLE
                : View.GONE);
        result.setInt(android.R.id.empty, "setVisibility", isEmptyView() ? View.VISIBLE : View.GONE);
        result.setInt(R.id.list, "setVisibility", isEmptyView() ? View.GONE : View.VISIBLE);
        enableNavPanelIfPossible(result);
        return setAmalgamatedImage(result);
    }

    private RemoteViews setAmalgamatedImage(RemoteViews view) {
        // Re-reads the preference each time instead of trusting the field, then stores the icon id
        // in mode.
        amalgamated_mode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                PREFERENCE_AMALGAMATED_MODE, Boolean.FALSE);
        mode = amalgamated_mode ? amalgamatedDrawableId : notAmalgamatedDrawableId;
        view.setInt(R.id.WidgetAmalgamatedMode, "setImageResource", mode);
        return view;
    }

    /**
     * Shows a clickable account button when multiple accounts are enabled and more than one is
     * open, a plain account label when there are only linked accounts, and neither otherwise; one
     * open account with multiple-account mode falls through to the linked-accounts check.
     */
    private void enableAccountsIfPossible(RemoteViews view, int appWidgetId) {
        if (Controller.getInstance().isMultipleAccount()
                && Controller.getInstance().getOpenedTradingAccountsForCurrentClientAccount()
                        .size() > 1) {
            view.setInt(R.id.accountButton, "setVisibility", View.VISIBLE);
            view.setInt(R.id.accountName, "setVisibility", View.GONE);
            setAccountCode(R.id.accountButton, view);

            Intent intent = new Intent(this, PositionService.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE.DIALOG_SHOW");
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // The widget id as request code gives each widget its own dialog intent.
            PendingIntent pend = PendingIntent.getService(getApplicationContext(), appWidgetId,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            view.setOnClickPendingIntent(R.id.accountButton, pend);

        } else if (Controller.getInstance().hasLinkedAccounts()) {
            view.setInt(R.id.accountButton, "setVisibility", View.GONE);
            view.setInt(R.id.accountName, "setVisibility", View.VISIBLE);
            setAccountCode(R.id.accountName, view);
        } else {
            view.setInt(R.id.accountButton, "setVisibility", View.GONE);
            view.setInt(R.id.accountName, "setVisibility", View.GONE);
        }
    }

    private void setAccountCode(int id, RemoteViews view) {
        String displayName = getSessionSettings().getCurrentAccountDisplayName();
        // Falls back to the generic account label when the display name is null or empty.
        if (displayName != null && displayName.length() > 0) {
            view.setTextViewText(id, displayName);
        } else {
            view.setTextViewText(id, getString(R.string.account));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_positions;
    }

    @Override
    protected Class getProxyServiceClass() {
        return PositionsListProxyService.class;
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] dto) {
        setLoadingIndicatorVisible(false);
        int[] ids = getWidgetsIds();
        if (dto != null && dto.length != 0) {
            setEmptyView(false);

            Log.widget(TAG, "Open positions updated, size:" + dto.length + " for widgets "
                    + Arrays.toString(ids));

            WPositionAdapter adapter;
            for (int id : ids) {
                adapter = (WPositionAdapter) getListAdapter(id);
                if (adapter == null) {
                    Log.w(TAG, "No adapter found for widget id:" + id
                            + ", impossible to update open positions");
                } else {
                    adapter.setNotifyOnChange(false);
                    // One adapter row per trade order, e.g. three orders give three entries before
                    // clear and addAll replace the old rows.
                    List<OpenPositionsAdapterDTO> list = new ArrayList<OpenPositionsAdapterDTO>();
                    for (ApiTradeOrderDTO d : dto) {
                        list.add(new OpenPositionsAdapterDTO(d));
                    }
                    adapter.clear();
                    adapter.addAll(list);
                    setNavPanelVisible(Boolean.TRUE);
                    // Runs once per widget, so with two widgets the caches and market streaming
                    // are requested twice.
                    getController().requestMarketStreamingCache(this);
                    getController().requestTradeMarginCache(this);
                    getController().streamMarket(adapter.getMarketIds(), true);
                    adapter.notifyDataSetChanged();
                    dataSetChange(id);
                }
            }

            // Invalidates all widgets once after every adapter has been refilled.
            super.invalidate(ids);

        } else {
            setEmptyView(true);
            setNavPanelVisible(true);
            super.invalidate(ids);
        }
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] dto) {
        // An empty array changes nothing and returns early.
        if (dto.length == 0) {
            return;
        }

        WPositionAdapter adapter;
        for (int id : getWidgetsIds()) {
            adapter = (WPositionAdapter) getListAdapter(id);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + id
                        + ", impossible to update markets information");
            } else {
                adapter.setNotifyOnChange(false);
                Log.widget(TAG, "Markets information updated size:" + dto.length);
                // Refreshes only when addMarketInfo reports a change, avoiding needless redraws.
                if (adapter.addMarketInfo(dto)) {
                    adapter.notifyDataSetChanged();
                    dataSetChange(id);
                }
            }
        }
    }

    @Override
    public void marketUpdated(StreamingPriceDTO dto) {
        if (dto == null) {
            return;
        }

        Log.streaming(TAG, "Market updated name:" + dto.getMarketName() + " id:" + dto.getMarketId());

        WPositionAdapter adapter;
        for (int id : getWidgetsIds()) {
            adapter = (WPositionAdapter) getListAdapter(id);
            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + id
                        + ", impossible to update markets");
            } else {
                adapter.setNotifyOnChange(false);
                adapter.marketUpdated(dto);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> dto) {
        if (dto == null || dto.size() == 0) {
            return;
        }

        Log.streaming(TAG, "Markets updated size:" + dto.size());

        for (int index = 0; index < dto.size(); index++) {
            marketUpdated(dto.get(index));
        }
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO dto) {
        // Null margins are ignored; the rest go to each widget's adapter.
        if (dto == null) {
            return;
        }

        Log.streaming(TAG, "Trade margin updated for market id:" + dto.getMarketId());

        updateAdapter(dto);
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> dto) {
        // An empty list returns early; otherwise each margin is applied through updateAdapter.
        if (dto.size() == 0) {
            return;
        }

        Log.widget(TAG, "Trade margin bulk update size - " + dto.size());

        for (TradeMarginDTO margin : dto) {
            updateAdapter(margin);
        }
    }

    /**
     * Pushes one margin into every widget's adapter and notifies it.
     */
    private void updateAdapter(TradeMarginDTO dto) {
        WPositionAdapter adapter;

        for (int id : getWidgetsIds()) {
            adapter = (WPositionAdapter) getListAdapter(id);

            if (adapter == null) {
                Log.w(TAG, "No adapter found for widget id:" + id
                        + ", impossible to update trade margin");
            } else {
                adapter.updateTradeMargin(dto);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO dto) {
        // A single changed position triggers a full forced reload rather than patching one row.
        requestData(true);
    }

    @Override
    protected void requestData(boolean force) {
        super.requestData(force);

        if (force && isPaused == false) {
            requestPositions(getController().getApplication().getSessionSettings()
                    .getCurrentAccountId());
        }

        // Example: calculateStreamingData true and showMargin false skips margin streaming; any
        // other combination starts it.
        if (!Controller.calculateStreamingData || Controller.getInstance().showMargin()) {
            getController().streamTradeMargin(force);
        }
    }

    private void requestPositions(String accountId) {
        Log.widget(TAG, "Request positions");
        // Passing this as listener makes the result arrive in updateOpenPositions.
        getController().requestOpenPositions(accountId, this);
    }

    @Override
    public int getServiceMode() {
        return 1;
    }

    @Override
    protected void onThemeApply() {

        TypedArray attrs = getThemedContext().obtainStyledAttributes(
                R.styleable.AmalgamatedPositionsAttrs);
        amalgamatedDrawableId = attrs.getResourceId(R.styleable.AmalgamatedPositionsAttrs_widgetIconAmalgamated, 0);
        notAmalgamatedDrawableId = attrs.getResourceId(R.styleable.AmalgamatedPositionsAttrs_widgetIconNotAmalgamated, 0);
        // The TypedArray is recycled once both ids are read and must not be used afterwards.
        attrs.recycle();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        amalgamated_mode = settings.getBoolean(PREFERENCE_AMALGAMATED_MODE, Boolean.FALSE);
        mode = amalgamated_mode ? amalgamatedDrawableId : notAmalgamatedDrawableId;
    }
}
