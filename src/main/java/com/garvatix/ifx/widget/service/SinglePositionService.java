/*
 * Backs single-position home-screen widgets, each bound through a WidgetInfo to a trading account
 * and to either an order id or, when amalgamated, a market id. The bindings are stored in default
 * shared preferences as one ';'-joined string, and only the current client account's entries are
 * kept in memory. onCreate loads the bindings, registers this service with the Controller and
 * requests open positions for each bound account. updateOpenPositions refills a plain and an
 * amalgamated adapter per account, drops bindings whose positions are gone, marks the account
 * loaded and asks for prices, margins and market information. Price and margin callbacks then feed
 * every adapter and trigger throttled widget redraws, and onWidgetViewUpdate draws the loading
 * indicator, the bound row, or a prompt that opens the chooser.
 */
package com.garvatix.ifx.widget.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.RemoteViews;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.DealsListsActivity;
import com.garvatix.ifx.activity.PositionActivity;
import com.garvatix.ifx.activity.WidgetChoosePositionsActivity;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListenerWithAccount;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.widget.WidgetController;
import com.garvatix.ifx.widget.adapter.WAmalgamatedPositionAdapter;
import com.garvatix.ifx.widget.adapter.WPositionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SinglePositionService extends ThemeAwareListService implements OpenPositionsListenerWithAccount, MarketStreamingListener, MarketInformationListener, OrderStreamingListener, TradeMarginListener  {


    /*
     * Defines for widget container and providing infos for child intents
     */
    public final static String ACTION_PICK_ACTIVITY_POSITION = "android.intent.action.PICKACTIVITY.POSITION";
    /**
     * Handled in handleIntent only when the intent also carries EXTRA_SINGLE_POSITION_INFO (a
     * WidgetInfo.toString string) and the widget id extra; it binds that widget to the position.
     */
    public final static String ACTION_UPDATE_SINGLE_POSITION = "android.appwidget.action.APPWIDGET_UPDATE.SINGLE_POSITION";
    /**
     * Preference key whose value is every stored WidgetInfo string joined by ';', across all
     * client accounts.
     */
    public final static String SINGLE_POSITION_WIDGET_INFOS = "single_position_widget_infos";
    public final static String EXTRA_SINGLE_POSITION_INFO = "single_position_info";

    /**
     * Values kept in adaptersStatus; only LOADED lets onWidgetViewUpdate draw a position row.
     */
    protected static final int ADAPTER_STATUS_NONE = 0;
    protected static final int ADAPTER_STATUS_LOADING = 1;
    protected static final int ADAPTER_STATUS_LOADED = 2;

    /**
     * Adapter key used by getAdapterName when the account is empty or the literal string "null".
     */
    protected static final String DEFAULT_TRADINGACCOUNT = "default";

    /*
     * Single position widget structure.
    */
    public static class WidgetInfo {

        /**
         * Stays -1 until set or parsed.
         */
        private int widgetId;

        /**
         * When true, positionId is matched against market ids in cleanUpWidgetInfo and the
         * amalgamated adapter is used.
         */
        private boolean amalgamated;

        /**
         * Trading account passed to requestPositions and used to pick the adapter.
         */
        private String account;

        /**
         * Order id, or market id for amalgamated widgets.
         */
        private int positionId;

        /**
         * Client account id stamped by putInfo; loadInfos keeps only entries whose value matches
         * the current client. It is null until set, and String.format then writes it as "null".
         */
        private String app_account;


        /*
         * Default constructor
         */
        public WidgetInfo() {

            this.widgetId = -1;

            this.amalgamated = false;

            this.account = "";

            this.positionId = -1;
        }


        public void setPositionId(int positionId) {
            this.positionId = positionId;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getAppAccount() {
            return app_account;
        }

        public void setAppAccount(String account) { this.app_account = account; }

        public void setAmalgamated(boolean amalgamated) {
            this.amalgamated = amalgamated;
        }

        public int getWidgetId() {
            return widgetId;
        }

        public void setWidgetId(int widgetId) {
            this.widgetId = widgetId;
        }

        /*
         * Method retrieve WidgetInfo string representation in format: `widget_id`::`amalgamated`::`account`::`position`::`app_account`
         * @return Single position widget string representation
         */
        @Override
        public String toString() {
            // Example: widget 12, amalgamated, account "ACC", position 345, app account "99" gives
            // "12::1::ACC::345::99". An account containing "::" would shift the fields on parse.
            return String.format("%s::%s::%s::%s::%s", this.widgetId, this.amalgamated ? "1" : "0", this.account, this.positionId, this.app_account);
        }


        /*
         * Parse and retrieve an instance of WidgetInfo from String representation in format:
         * @param data WidgetInfo string representation in format: `widget_id`::`amalgamated`::`account`::`position`[::`app_account`];
         * @return WidgetInfo instance represented in param
         */
        public static WidgetInfo parse(String data) {

            WidgetInfo widgetInfo;

            if (TextUtils.isEmpty(data)) {
                throw new IllegalArgumentException("String representation for WidgetInfo can't be null or empty");
            }

            // String.split drops trailing empty strings, so "12::0::ACC::345::" yields 4 fields
            // and no app account, while an empty middle account as in "12::0::::345::99" still
            // yields 5.
            String[] splittedData = data.split("::");

            if (splittedData.length < 4) {
                throw new IllegalArgumentException("String representation for WidgetInfo must contain 4 field with optional additional app_accound code");
            }

            widgetInfo = new WidgetInfo();

            // Integer.valueOf throws NumberFormatException on a non-numeric field, and none of the
            // callers catch it.
            widgetInfo.widgetId = Integer.valueOf(splittedData[0]);

            // Only the value 1 means amalgamated; any other integer gives false.
            widgetInfo.amalgamated = Integer.valueOf(splittedData[1]).equals(1);

            widgetInfo.account = splittedData[2];

            widgetInfo.positionId = Integer.valueOf(splittedData[3]);

            // With more than five fields the app account is left unset.
            if (splittedData.length == 5) {
                widgetInfo.app_account = splittedData[4];
            }

            return widgetInfo;
        }

    }

    /**
     * Keyed by widget id; holds only entries of the current client account. Access goes through
     * synchronized methods.
     */
    final SparseArray<WidgetInfo> widgetInfos = new SparseArray<WidgetInfo>();

    /**
     * Keyed by getAdapterName, so each account has one plain and one amalgamated ("a"-suffixed)
     * adapter, created lazily by getAdapter.
     */
    protected final HashMap<String, WPositionAdapter> adapters = new HashMap<String, WPositionAdapter>();

    /**
     * Keyed by the plain adapter name only, even for amalgamated widgets.
     */
    protected final HashMap<String, Integer> adaptersStatus = new HashMap<String, Integer>();

    /**
     * Time of the last throttled redraw, from SystemClock.elapsedRealtime.
     */
    private long lastUpdate = 0;

    /**
     * Throttle window in milliseconds; grows in notifyDelayedDataSetChanged and is never lowered
     * in this class.
     */
    private int currentThreshold = 0;

    /**
     * Passed to the Controller in onResume when the application is in the background.
     */
    private static final String origin = "origin22";

    @Override
    public void onCreate() {
        // loadInfos must run before requestData, because requestData walks widgetInfos to decide
        // which accounts to request.
        super.onCreate();

        //preload information from shared preferences
        loadInfos();

        Controller controller = getController();

        controller.addTradeMarginListener(this);

        controller.addOpenPositionsListener(this);

        controller.addOrderStreamingListener(this);

        controller.addMarketStreamingListener(this);

        controller.addMarketInformationListener(this);

        // Listeners are registered first so the open-positions and margin replies reach this
        // service.
        requestData(true);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The origin is set only when the application itself is in the background.
        if(WidgetController.getInstance().isApplicationBackground(this)){
            Controller.getInstance().setOrigin(origin);
        }
    }

    @Override
    public void onDestroy() {

        // Unregisters the same five listeners added in onCreate, then stops market streaming after
        // super.onDestroy.
        Controller controller = getController();

        controller.removeTradeMarginListener(this);

        controller.removeOpenPositionsListener(this);

        controller.removeOrderStreamingListener(this);

        controller.removeMarketStreamingListener(this);

        controller.removeMarketInformationListener(this);

        super.onDestroy();

        Controller.getInstance().unsubscribeFromAllMarkets();
    }

    @Override
    RemoteViews getDefaultView(int widgetId) {
        // Initial view showing only the loading indicator. The chooser click intent is attached to
        // the not-selected container, which is hidden here. The widget id serves as request code,
        // giving each widget its own PendingIntent, and FLAG_UPDATE_CURRENT replaces the old
        // extras.
        RemoteViews remoteViews = getInflater().inflate(getLayoutId());

        remoteViews.setViewVisibility(R.id.widgetPositionContainer, View.GONE);

        remoteViews.setViewVisibility(R.id.indicator, View.VISIBLE);

        remoteViews.setViewVisibility(R.id.widgetPositionNotSelectedContainer, View.GONE);

        Intent intent = new Intent(this, WidgetChoosePositionsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        remoteViews.setOnClickPendingIntent(R.id.widgetPositionNotSelectedContainer, PendingIntent.getActivity(getApplicationContext(), widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return remoteViews;
    }


    @Override
    RemoteViews onWidgetViewUpdate(int widgetId, RemoteViews view) {

        WidgetInfo widgetInfo = getInfo(widgetId);

        if (widgetInfo != null) {
            // Status is read under the plain name even for amalgamated widgets, because
            // updateOpenPositions fills both adapters but records status only under that name.
            if (getAdapterStatus(getAdapterName(widgetInfo.account, false)) == ADAPTER_STATUS_LOADED) {

                RemoteViews result;

                Log.widget(TAG, String.format("Find RemoteViews for WidgetInfo {%s}", widgetInfo.toString()));

                result = this.getView(widgetInfo);

                // A null result means the position is not in the loaded adapter, and control falls
                // through to the chooser prompt below.
                if (result != null) {

                    view.setViewVisibility(R.id.widgetPositionNotSelectedContainer, View.GONE);

                    view.setViewVisibility(R.id.indicator, View.GONE);

                    view.removeAllViews(R.id.widgetPositionContainer);

                    view.setViewVisibility(R.id.widgetPositionContainer, View.VISIBLE);

                    // The header row is added before the position row.
                    view.addView(R.id.widgetPositionContainer, getInflater().inflate(R.layout.widget_single_position_row_header));

                    view.addView(R.id.widgetPositionContainer, result);

                    final WPositionAdapter adapter = getAdapter(widgetInfo);

                    // Looked up again because the click intent needs the position object.
                    int adapterPosition = adapter.getItemPosition(widgetInfo.positionId);

                    if (adapterPosition >= 0) {

                        Intent intent = new Intent(this, DealsListsActivity.class);

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                        intent.setAction(ACTION_PICK_ACTIVITY_POSITION);

                        intent.putExtra(EXTRA_SINGLE_POSITION_INFO, widgetInfo.toString());

                        OpenPositionsAdapterDTO position = adapter.getItem(adapterPosition);

                        // The click intent is attached only once market information for the
                        // position's market has reached the adapter through
                        // updateMarketInformation; otherwise no click intent is set in this pass.
                        if (adapter.isMarketInfoExist(position.getMarketId())) {

                            intent.putExtra("com.garvatix.ifx.intent_extra.market_info", adapter.getMarketInfo(position.getMarketId()));

                            intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", position);

                            view.setOnClickPendingIntent(R.id.container, PendingIntent.getActivity(getApplicationContext(), widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                        }

                    }

                    return view;

                }

            } else {
                // Positions for this account are not loaded yet (NONE or LOADING), so only the
                // indicator is shown.
                view.setViewVisibility(R.id.widgetPositionNotSelectedContainer, View.GONE);

                view.setViewVisibility(R.id.widgetPositionContainer, View.GONE);

                view.setViewVisibility(R.id.indicator, View.VISIBLE);

                return view;
            }

        }


        // Reached when the widget has no binding, or its position was not found among the loaded
        // positions.
        view.setViewVisibility(R.id.widgetPositionContainer, View.GONE);

        view.setViewVisibility(R.id.indicator, View.GONE);

        view.setViewVisibility(R.id.widgetPositionNotSelectedContainer, View.VISIBLE);

        Intent intent = new Intent(this, WidgetChoosePositionsActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        view.setOnClickPendingIntent(R.id.widgetPositionNotSelectedContainer, PendingIntent.getActivity(getApplicationContext(), widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));


        return view;
    }

    @Override
    protected PendingIntent getPendingIntentTemplate(int widgetId) {

        // Starts an AppAnalyzer measurement under the single-position load key each time the
        // template is built.
        AppAnalyzer.start(AppAnalyzer.KEY_SINGLE_POSITION_LOAD);

        final Intent clickIntentTemplate = new Intent(this, PositionActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(ACTION_PICK_ACTIVITY_POSITION);

        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;

    }


    @Override
    protected synchronized void requestData(boolean cached) {

        if (!isPaused) {

            Log.widget(TAG, "Request data");

            for (int i = 0; i < widgetInfos.size(); i++) {
                requestPositions(widgetInfos.valueAt(i).account);
            }

            //request margin data if needed or show margin
            if (!Controller.calculateStreamingData || Controller.getInstance().showMargin()) {
                getController().streamTradeMargin(cached);
            }

        } else {
            Log.w(TAG, "Try to request data when widget background");
        }
    }


    /**
     * Marks the account LOADING before sending the request, so widgets show the indicator until
     * updateOpenPositions marks it LOADED. The literal "null" account is sent as an empty trading
     * account id.
     */
    private synchronized void requestPositions(String account) {
        String adapterName = getAdapterName(account, false);
        Log.widget(TAG, String.format("Request positions for account {%s}", adapterName));

        adaptersStatus.put(adapterName, ADAPTER_STATUS_LOADING);

        String tradingAccountId = "null".equals(account) ? "" : account;

        setEmptyView(false);
        setLoadingIndicatorVisible(true);

        getController().requestOpenPositions(tradingAccountId, this);
        Log.widget(TAG, "Single positions requested");


    }

    @Override
    public synchronized void updateTradeMargin(TradeMarginDTO marginData) {
        if (marginData == null || isPaused) {
            return;
        }
        Log.widget(TAG, "Trade margin updated for market id:" + marginData.getMarketId());
        for (WPositionAdapter positionAdapter : adapters.values()) {
            positionAdapter.updateTradeMargin(marginData);
        }
        notifyDelayedDataSetChanged();
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMarginDTOs) {
        if (isPaused) {
            return;
        }
        for (TradeMarginDTO tradeMarginDTO : tradeMarginDTOs) {
            updateTradeMargin(tradeMarginDTO);
        }
    }

    @Override
    public void orderUpdated(OrderDTO data, DmaOrderDTO additionalData) {
        requestData(true);
    }

    @Override
    public synchronized void marketUpdated(StreamingPriceDTO priceData) {
        if (priceData == null || isPaused) {
            return;
        }
        Log.widget(TAG, "Market updated, with id:" + priceData.getMarketId());
        for (WPositionAdapter positionAdapter : adapters.values()) {
            positionAdapter.marketUpdated(priceData);
        }
        notifyDelayedDataSetChanged();
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceDatas) {
        // A null or empty list is ignored.
        if (priceDatas == null || priceDatas.size() == 0 || isPaused) {
            return;
        }
        for (StreamingPriceDTO priceData : priceDatas) {
            marketUpdated(priceData);
        }
    }


    @Override
    public void updateOpenPosition(ApiTradeOrderDTO position) {
        requestData(true);
    }

    @Override
    protected boolean handleIntent(Intent intent) {

        if (super.handleIntent(intent)) {
            return true;
        }

        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(intent.getAction())) {
            int[] widgetIds = getWidgetIds(intent.getExtras());
            if (widgetIds != null) {
                /*
                 * If widget was deleted remove it id from preferences
                 */
                for (int widgetId : widgetIds) {
                    // removeInfo drops the in-memory entry, and clearWidgetInfo drops every stored
                    // entry with this id whatever its client account. saveInfos then rewrites
                    // storage from the pruned string, so clearWidgetInfo must run first.
                    removeInfo(widgetId);
                    clearWidgetInfo(widgetId);
                    Log.widget(TAG, String.format("Remove widgetInfo for widget id {%s}", widgetId));
                }
                saveInfos();
            }
            Log.widget(TAG, "Handled - widget delete action");
            return true;
        }

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {

            synchronized (this) {
                // Clearing all statuses makes every widget show the indicator until fresh
                // positions arrive.
                adaptersStatus.clear();
            }

            requestData(true);

            Log.widget(TAG, "Handled - widget update action");

            return true;
        }

        if (ACTION_UPDATE_SINGLE_POSITION.equals(intent.getAction())
                && intent.hasExtra(EXTRA_SINGLE_POSITION_INFO) && intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {

            String info = intent.getExtras().getString(EXTRA_SINGLE_POSITION_INFO);

            if (!TextUtils.isEmpty(info)) {

                // Throws IllegalArgumentException when there are fewer than four fields; it is not
                // caught here.
                WidgetInfo widgetInfo = WidgetInfo.parse(info);

                int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);

                // putInfo overwrites any app account carried in the string with the current client
                // account id.
                putInfo(widgetId, widgetInfo);

                saveInfos();

                Log.widget(TAG, String.format("Added widget info for widget id {%s}: %s", widgetId, info));

                requestData(true);

                // requestData has just marked the account LOADING (unless paused), so this redraw
                // shows the indicator until the positions arrive.
                notifyDataSetChanged();

            }

            Log.widget(TAG, "Handled - single widget update action");

            return true;

        }

        return false;
    }

    /**
     * Rebuilds widgetInfos from storage. A null client account id becomes the string "null", and
     * equalsIgnoreCase returns false for entries without an app account, so those are not loaded.
     * Entries of other client accounts stay only in preferences.
     */
    private synchronized void loadInfos() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String infos = pref.getString(SINGLE_POSITION_WIDGET_INFOS, "");

        widgetInfos.clear();

        String clientAccountId = "";
        clientAccountId += Controller.getInstance().getClientAccountId();

        if (TextUtils.isEmpty(infos))
            return;

        // A malformed stored entry makes parse throw, which aborts loading.
        for (String s : infos.split(";")) {
            WidgetInfo widgetInfo = WidgetInfo.parse(s);

            if (clientAccountId.equalsIgnoreCase(widgetInfo.getAppAccount()))
                widgetInfos.append(widgetInfo.getWidgetId(), widgetInfo);

        }
    }

    /**
     * Merges storage with memory. Stored entries that have an app account other than the current
     * client are kept, stored entries of the current client are replaced by the in-memory ones,
     * and entries without an app account are dropped. Example: stored
     * "1::0::A::5::77;2::0::B::6::99" with client 99 and memory holding widget 3 gives
     * "1::0::A::5::77;3::...::99".
     */
    private synchronized void saveInfos() {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String rawWidgetInfoStrings = pref.getString(SINGLE_POSITION_WIDGET_INFOS, "");

        ArrayList<WidgetInfo> widgetInfoList = new ArrayList<WidgetInfo>();

        String clientAccountId;

        if (!TextUtils.isEmpty(rawWidgetInfoStrings)) {

            clientAccountId = "";
            clientAccountId += Controller.getInstance().getClientAccountId();

            for (String windowRawInfo : rawWidgetInfoStrings.split(";")) {
                WidgetInfo winfo = WidgetInfo.parse(windowRawInfo);

                // keep stored infos that belong to other client accounts
                if (!TextUtils.isEmpty(winfo.getAppAccount()) && !clientAccountId.equalsIgnoreCase(winfo.getAppAccount())) {
                    widgetInfoList.add(winfo);
                }
            }

        }

        for (int i = 0; i < widgetInfos.size(); i++) {
            widgetInfoList.add(widgetInfos.valueAt(i));
        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < widgetInfoList.size(); i++) {

            if (i > 0)
                sb.append(';');

            sb.append(widgetInfoList.get(i).toString());
        }

        // commit writes synchronously, so a following read sees the new string.
        pref.edit().putString(SINGLE_POSITION_WIDGET_INFOS, sb.toString()).commit();

    }


    private synchronized WidgetInfo getInfo(int widgetId) {
        return widgetInfos.get(widgetId);
    }

    private synchronized void putInfo(int widgetId, WidgetInfo info) {

        // A null client account id is stamped as the string "null".
        String clientAccountId = "";
        clientAccountId += Controller.getInstance().getClientAccountId();
        info.setAppAccount(clientAccountId);

        widgetInfos.put(widgetId, info);
    }

    private synchronized void removeInfo(int widgetId) {
        widgetInfos.remove(widgetId);
    }

    /**
     * Removes every stored entry for the widget id regardless of client account, then writes the
     * rest back in the same ';'-joined format. Unlike saveInfos, this method is not synchronized.
     */
    private void clearWidgetInfo(int widgetId) {

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        String infos = pref.getString(SINGLE_POSITION_WIDGET_INFOS, "");

        ArrayList<WidgetInfo> widgetInfoList = new ArrayList<WidgetInfo>();

        if (!TextUtils.isEmpty(infos)) {
            for (String s : infos.split(";")) {
                WidgetInfo winfo = WidgetInfo.parse(s);

                if (widgetId != winfo.getWidgetId()) {
                    widgetInfoList.add(winfo);
                }
            }

        }

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < widgetInfoList.size(); i++) {

            if (i > 0)
                sb.append(';');

            sb.append(widgetInfoList.get(i).toString());
        }

        pref.edit().putString(SINGLE_POSITION_WIDGET_INFOS, sb.toString()).commit();
    }

    /**
     * Returns the adapter's row view for the bound position, or null when the position is not in
     * the adapter.
     */
    private RemoteViews getView(WidgetInfo widgetInfo) {


        WPositionAdapter adapter = getAdapter(widgetInfo);

        int adapterPosition = adapter.getItemPosition(widgetInfo.positionId);

        if (adapterPosition >= 0) {
            return adapter.getViewAt(adapterPosition);
        }

        return null;
    }

    private WPositionAdapter getAdapter(WidgetInfo widgetInfo) {
        return getAdapter(widgetInfo.account, widgetInfo.amalgamated);
    }

    /**
     * Creates the adapter on first use, with its type chosen by amalgamated; cleanUpWidgetInfo
     * relies on that type when it casts.
     */
    private synchronized WPositionAdapter getAdapter(String account, boolean amalgamated) {

        String adapterName = getAdapterName(account, amalgamated);

        WPositionAdapter result = adapters.get(adapterName);

        if (result == null) {

            result = amalgamated ? new SinglePositionAmalgamatedAdapter(getApplicationContext()) : new SinglePositionAdapter(getApplicationContext());

            adapters.put(adapterName, result);
        }

        return result;
    }

    /**
     * Returns NONE when the account has never been requested or after the update broadcast cleared
     * the statuses.
     */
    private synchronized int getAdapterStatus(String account) {
        String name = getAdapterName(account, false);
        return adaptersStatus.containsKey(name) ? adaptersStatus.get(name) : ADAPTER_STATUS_NONE;
    }

    private class SinglePositionAmalgamatedAdapter extends WAmalgamatedPositionAdapter {

        SinglePositionAmalgamatedAdapter(Context context) {
            super(context);
            // Odd rows take the even-row drawable.
            oddDrawable = evenDrawable;
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.widget_single_position_row;
        }
    }


    private class SinglePositionAdapter extends WPositionAdapter {

        SinglePositionAdapter(Context context) {
            super(context);
            oddDrawable = evenDrawable;
        }

        @Override
        protected Intent getItemAction(int position) {

            OpenPositionsAdapterDTO openPositionsAdapterDTO = getItem(position);

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(SinglePositionService.ACTION_PICK_ACTIVITY_POSITION);

            intent.putExtra("com.garvatix.ifx.intent_extra.market_info", getMarketInfo(openPositionsAdapterDTO.getMarketId()));
            intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", openPositionsAdapterDTO);

            if (!isTradeEnabled(openPositionsAdapterDTO)) {
                intent.putExtra("com.garvatix.ifx.intent_extra.position_activity_close_disabled", true);
            }

            return intent;
        }


        @Override
        protected int getItemLayoutId() {
            return R.layout.widget_single_position_row;
        }
    }


    /**
     * Example: "" or "null" gives "default", or "defaulta" when amalgamated; "ACC" gives "ACC" or
     * "ACCa".
     */
    private String getAdapterName(String account, boolean amalgamated) {
        if ("null".equals(account) || TextUtils.isEmpty(account)) {
            account = DEFAULT_TRADINGACCOUNT;
        }
        return amalgamated ? account + "a" : account;
    }

    @Override
    public synchronized void updateMarketInformation(ApiMarketInformationDTO[] information) {

        // An empty array is ignored. Otherwise the market info is added to every adapter and the
        // widgets are redrawn at once, without the throttle.
        if (information.length == 0) return;

        Log.widget(TAG, "Markets information updated size:" + information.length);

        for (WPositionAdapter sPositionAdapter : adapters.values()) {
            sPositionAdapter.addMarketInfo(information);
        }

        notifyDataSetChanged();

    }

    /**
     * Throttles streaming redraws. The first call redraws immediately and sets the window to 3000
     * ms, and each later redraw widens it by 3000 ms until it reaches 30000. Calls inside the
     * window are dropped; the next call after the window draws the adapters' latest data.
     */
    protected void notifyDelayedDataSetChanged() {
        if (lastUpdate + currentThreshold < SystemClock.elapsedRealtime()) {
            lastUpdate = SystemClock.elapsedRealtime();
            if (currentThreshold < 30000)
                currentThreshold += 3000;

            notifyDataSetChanged();
        }
    }

    /**
     * Skipped while paused; otherwise invalidates every widget id of this provider so each widget
     * is rebuilt through onWidgetViewUpdate.
     */
    protected void notifyDataSetChanged() {

        if (isPaused)
            return;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(getProvider());

        invalidate(appWidgetIds);

    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] orders) {
        // incorrect call for widget, delegates with an empty account
        Log.widget(TAG, "Warning!! Incorrect updateOpenPositionCall for widget");
        // Delegates with an empty account, which maps to the "default" adapters.
        updateOpenPositions("", orders);

    }

    @Override
    public synchronized void updateOpenPositions(String account, ApiTradeOrderDTO[] orders) {
        if (orders == null) {
            return;
        }

        Log.widget(TAG, String.format("Open positions for account {%s} updated, size: %s", account, orders.length));

        final List<OpenPositionsAdapterDTO> openPositions = new ArrayList<OpenPositionsAdapterDTO>();

        final Set<Integer> ids = new HashSet<Integer>();

        for (ApiTradeOrderDTO order : orders) {

            openPositions.add(new OpenPositionsAdapterDTO(order));
            ids.add(order.getOrderId());

        }

        final WPositionAdapter amalgamatedAdapter = getAdapter(account, true);

        amalgamatedAdapter.clear();

        amalgamatedAdapter.addAll(openPositions);

        final WPositionAdapter positionAdapter = getAdapter(account, false);

        positionAdapter.clear();

        positionAdapter.addAll(openPositions);

        // Pruning happens before the account is marked LOADED, so no redraw uses a binding that is
        // about to be removed.
        cleanUpWidgetInfo(ids, account);

        // An account of "" or "null" is recorded under "default", the same key that
        // onWidgetViewUpdate reads for such bindings.
        adaptersStatus.put(getAdapterName(account, false), ADAPTER_STATUS_LOADED);

        // Asks for cached prices, margins and market info for the new positions' markets, then
        // starts streaming those markets.
        Controller.getInstance().requestMarketStreamingCache(this);

        Controller.getInstance().requestTradeMarginCache(this);

        Controller.getInstance().requestMarketInformation(positionAdapter.getMarketIds());

        Controller.getInstance().streamMarket(positionAdapter.getMarketIds(), true);

        notifyDataSetChanged();

    }


    @Override
    protected Class getProxyServiceClass() {
        // Proxy service class supplied to the superclass.
        return SinglePositionProxyService.class;
    }

    @Override
    public PendingIntent getWidgetAction(int widgetId) {
        final Intent clickIntentTemplate = new Intent(this, DealsListsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(ACTION_PICK_ACTIVITY_POSITION);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    @Override
    public PendingIntent getDefaultWidgetAction(int widgetId) {
        final Intent clickIntentTemplate = new Intent(this, DealsListsActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK)
                .setAction(ACTION_PICK_ACTIVITY_POSITION);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), widgetId, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /**
     * For each widget of this provider bound to exactly this account string, collects the ids it
     * depends on: its order id, or for amalgamated widgets the order ids of every position on its
     * market. If none of them is among the current order ids, the binding is dropped from memory
     * only, not from preferences. Example: a plain widget on order 345 with current ids {100, 200}
     * is removed.
     */
    private void cleanUpWidgetInfo(Set<Integer> oIds, String account) {

        Log.d(TAG, "Cleanup widget info");

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        int[] ids = appWidgetManager.getAppWidgetIds(getProvider());

        for (int appWidgetId : ids) {

            WidgetInfo widgetInfo = getInfo(appWidgetId);

            // Exact string match, so a binding stored with "" is skipped for a callback with
            // "null", even though both share the "default" adapter.
            if (widgetInfo == null || !TextUtils.equals(widgetInfo.account, account))
                continue;

            final Set<Integer> orderIds = new HashSet<Integer>();

            if (widgetInfo.amalgamated) {

                // The cast holds because getAdapter creates an amalgamated adapter for amalgamated
                // names.
                final WAmalgamatedPositionAdapter adapter = (WAmalgamatedPositionAdapter) getAdapter(widgetInfo);

                for (OpenPositionsAdapterDTO positionBean : adapter.getPositionList()) {
                    if (positionBean.getMarketId() == widgetInfo.positionId) {
                        orderIds.add(positionBean.getOrderId());
                    }
                }

            } else {
                orderIds.add(widgetInfo.positionId);
            }

            orderIds.retainAll(oIds);

            if (orderIds.size() == 0) {

                Log.widget(TAG, "Removed info for widget id:" + appWidgetId);

                removeInfo(appWidgetId);
            }

        }

    }

    @Override
    protected int getLayoutId() {

        return R.layout.widget_screen_single_position;

    }


}
