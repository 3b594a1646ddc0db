/*
 * Builds a trading dashboard with three short lists (open positions, active orders and one
 * watchlist), account summary boxes, a PII confirmation warning, a low-margin warning and a banner
 * list. onResume registers this activity with the Controller singleton as a listener for many
 * kinds of updates and starts the requests. Each list callback refills its adapter. It then asks
 * for market information, cached prices and live streaming for the market ids that adapter now
 * holds. onPause removes the listeners and drops every market subscription, so each resume builds
 * fresh adapters and subscribes again. The views looked up in buildLayout are used by every later
 * callback, and the static DASHBOARD_ITEMS_LIMIT caps how many watchlist rows are shown.
 */
package com.garvatix.ifx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.garvatix.Log;
import com.garvatix.ciapi.core.dto.ApiBannerDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistDTO;
import com.garvatix.ciapi.core.dto.ApiClientAccountWatchlistItemDTO;
import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;
import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;
import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;
import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;
import com.garvatix.ciapi.core.dto.TradeMarginDTO;
import com.garvatix.ga.LocalyticsUtils;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.BannersAdapter;
import com.garvatix.ifx.activity.recycle.DividerItemDecoration;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.OrdersAdapter;
import com.garvatix.ifx.activity.recycle.PositionsAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseRecyclerAdapter;
import com.garvatix.ifx.activity.recycle.utils.IfxRecyclerView;
import com.garvatix.ifx.bean.ActiveOrdersAdapterDTO;
import com.garvatix.ifx.bean.OpenPositionsAdapterDTO;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.bean.TradeAccountMarginDTO;
import com.garvatix.ifx.controller.AppMetric;
import com.garvatix.ifx.controller.BaseRequest;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.BannerUpdateListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OpenPositionsListener;
import com.garvatix.ifx.controller.listener.OrderResultListener;
import com.garvatix.ifx.controller.listener.OrderStreamingListener;
import com.garvatix.ifx.controller.listener.OrdersListListener;
import com.garvatix.ifx.controller.listener.TradeMarginListener;
import com.garvatix.ifx.controller.listener.WatchlistsListener;
import com.garvatix.ifx.util.AppAnalyzer;
import com.garvatix.ifx.util.Common;
import com.garvatix.ifx.view.StatsSwappingView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * One object serves as the click listener for all three lists and the banner list, and as the
 * receiver for position, order, market, watchlist, margin and banner updates from the Controller.
 */
public class DashboardActivity extends ThemeLanguageAwareActivity implements BaseRecyclerAdapter.OnItemClickListener, OpenPositionsListener, MarketStreamingListener, OrdersListListener, OrderResultListener, OrderStreamingListener, WatchlistsListener, MarketsListListener, TradeMarginListener, BannerUpdateListener, BannersAdapter.OnBannerClickListener {
    /**
     * Selectors passed to setLoadingIndicatorVisible to pick which list and progress view pair to
     * toggle; any other value toggles nothing.
     */
    private static final int POSITIONS = 1;
    private static final int ORDERS = 2;
    private static final int WATCHLIST = 3;

    /**
     * Maximum number of watchlist rows the dashboard shows. It is static and public, and this
     * class only raises it to 5 on tablets, so the raised value stays for as long as the class is
     * loaded.
     */
    public static int DASHBOARD_ITEMS_LIMIT = 3;

    private IfxRecyclerView mPositionsList;
    private IfxRecyclerView mOrdersList;
    private IfxRecyclerView mWatchlistList;

    private PositionsAdapter mPositionsAdapter;
    private OrdersAdapter mOrdersAdapter;
    private MarketAdapter mWatchlistAdapter;

    private TextView mPositionsEmptyView;
    private TextView mOrdersEmptyView;
    private View mPositionsLoadingIndicator;
    private View mOrdersLoadingIndicator;
    private View mWatchlistsLoadingIndicator;
    private RecyclerView bannersList;
    private BannersAdapter bannersAdapter;
    private View mWarning;


    /**
     * Last non-empty watchlist array from updateWatchlists; moveToWatchlist searches it by id.
     */
    private ApiClientAccountWatchlistDTO[] watchlists;
    /**
     * Watchlist whose markets are shown: either an entry of watchlists or a list built from
     * popular markets, and null when neither is available; getMarketIds reads it.
     */
    protected ApiClientAccountWatchlistDTO mWatchlist;
    /**
     * Name of screen's watchlist
     */
    private TextView mWatchlistName;

    /**
     * Last array passed to updateOrders, kept so onItemClick can find the order whose OCO partner
     * was tapped; null until the first update arrives.
     */
    private ApiStopLimitOrderDTO[] orders;

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        setContentView(R.layout.screen_dashboard);
        LocalyticsUtils.tagPageViewedEvent("Dashboard");

        // A single decoration instance is shared by all three lists.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, 1);

        // Tablets show five watchlist rows instead of three; this must run before
        // prepareWatchlistAdapter slices the id array.
        if (Common.isTablet(this)) {
            DASHBOARD_ITEMS_LIMIT = 5;
        }
        mPositionsEmptyView = (TextView) findViewById(R.id.emptyPositions);
        mOrdersEmptyView = (TextView) findViewById(R.id.emptyOrders);
        // Kept local because, unlike the other two empty views, its text is never changed later.
        View mWatchlistEmptyView = findViewById(R.id.emptyWatchlist);

        ((CardView) findViewById(R.id.openPositionsCard)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, DealsListsActivity.class);
                // CLEAR_TOP reuses an instance of the target already in the task and removes the
                // activities above it, so repeated taps do not stack screens.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ((CardView) findViewById(R.id.activeOrdersCard)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DashboardActivity.this, DealsListsActivity.class);
                // Same target as the positions card, but with this boolean extra set so the screen
                // can tell the two entry points apart.
                intent.putExtra("com.garvatix.ifx.activity.DealsListsActivity.EXTRA_ORDERS_MODE", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        ((CardView) findViewById(R.id.defWatchlistCard)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(DashboardActivity.this, WatchListActivity.class);
                // Without a selected watchlist the extra is left out and WatchListActivity gets no
                // id.
                if (mWatchlist != null) {
                    i.putExtra("extra_watchlist_id", mWatchlist.getWatchlistId());
                }
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });

        mPositionsLoadingIndicator = findViewById(R.id.positionsLoadingIndicator);
        mOrdersLoadingIndicator = findViewById(R.id.ordersLoadingIndicator);
        mWatchlistsLoadingIndicator = findViewById(R.id.watchlistLoadingIndicator);

        mPositionsList = (IfxRecyclerView) findViewById(R.id.positionsList);
        mPositionsList.setEmptyView(mPositionsEmptyView);
        // Positions and orders use auto-measuring layout managers from createLayoutManager; the
        // watchlist uses a plain one.
        mPositionsList.setLayoutManager(createLayoutManager());
        mPositionsList.addItemDecoration(dividerItemDecoration);

        mOrdersList = (IfxRecyclerView) findViewById(R.id.ordersList);
        mOrdersList.setEmptyView(mOrdersEmptyView);
        mOrdersList.setLayoutManager(createLayoutManager());
        mOrdersList.addItemDecoration(dividerItemDecoration);

        mWatchlistList = (IfxRecyclerView) findViewById(R.id.watchlist);
        mWatchlistList.setEmptyView(mWatchlistEmptyView);
        mWatchlistList.setLayoutManager(new LinearLayoutManager(this));
        mWatchlistList.addItemDecoration(dividerItemDecoration);

        mWatchlistName = (TextView) findViewById(R.id.watchlistName);
        setTitle(R.string.dashboard);

        bannersList = (RecyclerView) findViewById(R.id.bannersList);
        bannersList.setLayoutManager(new LinearLayoutManager(this));

        mWarning = findViewById(R.id.warning);
        // getText shows this view when the rounded margin indicator is between 1 and 129; tapping
        // it opens the HTML account page for "funding".
        mWarning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = HTMLAccountPageActivity.makeIntent(DashboardActivity.this, "funding");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        });

        setActionSelected(R.id.menu_dashboard);

        // Also re-run after the warning is tapped, so it reflects the stored "executed" flag.
        updatePiiWarningState();

        // The banner adapter starts with no data; updateBanners fills it once the Controller
        // replies.
        prepareBannerAdapter();
    }


    @Override
    protected void updatePiiWarningState() {
        super.updatePiiWarningState();
        final View piiWarning = findViewById(R.id.pii_warning);
        // The warning is hidden when the Controller says no PII message is due, or when session
        // settings already record it as acted on for this client account. The key is the decimal
        // string of the account id, built with "" + id.
        if (!getController().needShownPIIMessage() || getSessionSettings().isPiiMessageExecuted("" + getController().getClientAccountId())) {
            piiWarning.setVisibility(View.GONE);
        } else {
            piiWarning.setVisibility(View.VISIBLE);
            TextView message = ((TextView) findViewById(R.id.pii_warning_message));

            // Overdue days pick the wording: up to 30 gives the low message, 31 to 60 the normal
            // one, and above 60 the high one. For example, 45 days selects
            // piis_confirmation_message.
            int db = getController().getPIIMessageOverdueInDays();
            if (db <= 30) {
                message.setText(R.string.piis_confirmation_message_low);
            } else if (db <= 60) {
                message.setText(R.string.piis_confirmation_message);
            } else {
                message.setText(R.string.piis_confirmation_message_hight);
            }

            piiWarning.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The URL template carries {0} for the session id and {1} for the user name.
                    // Both are URL-encoded with the one-argument encode, which uses the platform
                    // default charset.
                    String mobileMyAccountPIIUrl = getController().getMobileMyAccountPiiURL();
                    // With no URL the web page is skipped, but the message is still marked
                    // executed and hidden below.
                    if (!TextUtils.isEmpty(mobileMyAccountPIIUrl)) {
                        String formattedPiiUrl = mobileMyAccountPIIUrl
                                .replace("{0}", URLEncoder.encode(getController().getSessionId()))
                                .replace("{1}", URLEncoder.encode(getController().getClientAccountUserName()));
                        Intent intent = new Intent(DashboardActivity.this, WebViewActivity.class);
                        intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", formattedPiiUrl);
                        intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
                        startActivity(intent);
                    }
                    // Storing the flag before calling updatePiiWarningState again makes that call
                    // take the hidden branch, so the listener is not re-armed.
                    getSessionSettings().setPiiMessageExecuted("" + getController().getClientAccountId());
                    piiWarning.setVisibility(View.GONE);
                    updatePiiWarningState();
                }
            });
        }
    }


    @Override
    protected void prepareOptionsMenu(Menu menu) {
        super.prepareOptionsMenu(menu);
        // The email action is hidden on this screen.
        ActivityHelper.showMenuItem(R.id.menu_email, menu, false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Watchlist spinner shown first. It is cleared by moveToWatchlist on a match, by
        // prepareWatchlistAdapter when ids exist, by updateMarketsList, or once market information
        // has covered every watchlist id.
        setLoadingIndicatorVisible(true, WATCHLIST);

        getController().addMarketsListListener(this);
        getController().addMarketInformationListener(this);

        // Trade margin is streamed when streaming data is not computed locally or when margin is
        // to be shown; the same check is repeated in the logged-in branch below.
        if (!Controller.calculateStreamingData || getController().showMargin()) {
            getController().streamTradeMargin(true);
        }
        // Fresh, empty adapters are built on every resume. The setters move the data observer off
        // the previous ones.
        preparePositionsAdapter();
        prepareOrdersAdapter();


        getController().addWatchlistsListener(this);
        requestWatchlists();

        Controller controller = Controller.getInstance();
        // In prelogin mode no trading listeners are added and no orders or positions are
        // requested; both lists show the login prompt in their empty views instead.
        if (!Controller.getInstance().isPreloginMode()) {
            setLoadingIndicatorVisible(true, ORDERS);
            setLoadingIndicatorVisible(true, POSITIONS);

            controller.addOpenPositionsListener(this);
            controller.setCurrActionState((byte) 9);
            controller.addOrderListListener(this);
            controller.addOrderStreamingListener(this);
            controller.addDmaOrderStreamingListener(this);
            controller.addOrderResultListener(this);
            controller.addTradeMarginListener(this);

            // Conversion rates for FX markets are requested only for logged-in users.
            controller.requestConversionRatesForFxMarkets();

            if (!Controller.calculateStreamingData || getController().showMargin()) {
                getController().streamTradeMargin(true);
            }
            // Orders are requested here; positions are requested later in onPostResume.
            requestOrders(getSessionSettings().getCurrentAccountId());
        } else {
            setLoadingIndicatorVisible(false, ORDERS);
            setLoadingIndicatorVisible(false, POSITIONS);
            mPositionsEmptyView.setText(R.string.login_prompt_trading_activity);
            mOrdersEmptyView.setText(R.string.login_prompt_trading_activity);
        }
        controller.addMarketInformationListener(this);
        controller.addMarketStreamingListener(this);

        // Asks for cached prices without a market list. Per-list cache requests with ids follow
        // when each adapter is filled.
        controller.requestMarketStreamingCache(this);
        controller.setBannerListener(this);
        // Banners stay hidden until updateBanners delivers a non-null list.
        requestBannersState();
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // After resume, a logged-in user's position markets are subscribed again and open
        // positions for the current account are requested. The reply arrives in
        // updateOpenPositions.
        if (!getController().isPreloginMode()) {
            if (mPositionsAdapter != null) {
                Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), true);
            }
            requestPositions(getSessionSettings().getCurrentAccountId());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Controller c = Controller.getInstance();
        // Trading listeners are removed only outside prelogin mode. The calls after this block
        // run in every mode, stop trade margin streaming and drop all market subscriptions.
        if (!Controller.getInstance().isPreloginMode()) {
            c.removeOpenPositionsListener(this);
            c.removeOrderListListener(this);
            c.removeOrderStreamingListener(this);
            c.removeDmaOrderStreamingListener(this);
            c.removeOrderResultListener(this);
            c.removeTradeMarginListener(this);
        }

        c.streamTradeMargin(false);
        c.removeMarketsListListener(this);
        c.removeMarketInformationListener(this);
        // Subscriptions made by every streamMarket call in this class are dropped here, which is
        // why onResume and onPostResume subscribe again.
        c.unsubscribeFromAllMarkets();
        c.removeMarketStreamingListener(this);
        c.removeWatchlistsListener(this);
        c.setBannerListener(null);
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateAccountSummary(ClientAccountMarginDTO clientAccountMargin) {
        // Uses this activity as the holder of the summary views.
        updateAccountSummary(this, clientAccountMargin);
    }

    /**
     * @param activity            {@link Activity}, which holds the account summary views
     * @param clientAccountMargin {@link ClientAccountMarginDTO}
     */
    public void updateAccountSummary(final ThemeLanguageAwareActivity activity, ClientAccountMarginDTO clientAccountMargin) {
        // A null margin leaves every summary view unchanged.
        if (clientAccountMargin == null)
            return;
        // Margins of a trading account other than the current one are skipped, as applyStatView
        // does; a negative account id still goes on to show "not available".
        if (clientAccountMargin instanceof TradeAccountMarginDTO) {
            int accountId = ((TradeAccountMarginDTO) clientAccountMargin).getTradingAccountId();
            if (accountId >= 0 && !("" + accountId).equals(activity.getSessionSettings().getCurrentAccountId()))
                return;
        }

        // The account selector is tappable only when there are linked or multiple accounts.
        // Otherwise its listener, clickability and background are removed.
        View root = activity.findViewById(R.id.accountSelector);
        if (root != null) {
            if (!Controller.getInstance().hasLinkedAccounts() && !Controller.getInstance().isMultipleAccount()) {
                root.setOnClickListener(null);
                root.setClickable(false);
                root.setBackgroundDrawable(null);
            } else {
                root.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        activity.showDialog(2);
                    }
                });
            }
        }

        TextView cashCaptionTextView = (TextView) activity.findViewById(R.id.summaryBoxCashLabel);
        if (cashCaptionTextView != null) {
            // The cash label gets caption 1, which includes the client account currency.
            cashCaptionTextView.setText(getCaption(activity, 1));
        }

        // Each box is tagged with a type from 0 to 4; initStatView turns the type into a field
        // index through getCFOField.
        initStatView(activity.findViewById(R.id.summaryBoxMargin), clientAccountMargin, 0);
        initStatView(activity.findViewById(R.id.summaryBoxCash), clientAccountMargin, 1);
        initStatView(activity.findViewById(R.id.summaryBoxPnL), clientAccountMargin, 2);
        initStatView(activity.findViewById(R.id.summaryBoxTradingResources), clientAccountMargin, 3);
        initStatView(activity.findViewById(R.id.summaryBoxNetEquity), clientAccountMargin, 4);


        // The navigation texts pass field indexes straight to getText without the getCFOField
        // mapping. The field 0 call also updates the low-margin warning as a side effect.
        setText(activity, R.id.summaryBoxCashNavi, getText(clientAccountMargin, 1));
        setText(activity, R.id.summaryBoxMarginNavi, getText(clientAccountMargin, 0));
        setText(activity, R.id.summaryBoxPnLNavi, getText(clientAccountMargin, 2));
        setText(activity, R.id.summaryBoxTradingResourcesNavi, getText(clientAccountMargin, 3));
        setText(activity, R.id.summaryBoxNetEquityNavi, getText(clientAccountMargin, 4));
    }

    /**
     * Views missing from the given layout are skipped, so one method serves layouts that contain
     * only some of the ids.
     */
    public static void setText(Activity activity, int id, CharSequence text) {
        TextView textView = (TextView) activity.findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * The colour comes from theme attributes of this activity: zero, profit or loss by the sign of
     * open trade equity, each falling back to a dark grey rgb(55, 55, 55). The TypedArray is
     * recycled after use.
     */
    public void setTextColor(StatsSwappingView statsSwappingView, ClientAccountMarginDTO clientAccountMargin) {
        if (statsSwappingView != null) {
            TypedArray arr = obtainStyledAttributes(R.styleable.DashboardAttrs);

            if (clientAccountMargin.getOpenTradeEquity() == 0) {
                statsSwappingView.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardZeroColor, Color.rgb(55, 55, 55)));
            } else if (clientAccountMargin.getOpenTradeEquity() > 0) {
                statsSwappingView.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardProfitColor, Color.rgb(55, 55, 55)));
            } else {
                statsSwappingView.setTextColor(arr.getColor(R.styleable.DashboardAttrs_dashboardLossColor, Color.rgb(55, 55, 55)));
            }
            arr.recycle();
        }
    }

    /**
     * Views that are not a StatsSwappingView are ignored. The tag stores the box type, while the
     * field index decides the caption and value shown.
     */
    private void initStatView(View statsSwappingView, ClientAccountMarginDTO clientAccountMargin, int type) {
        if (statsSwappingView == null)
            return;
        if (statsSwappingView instanceof StatsSwappingView) {
            final StatsSwappingView view = ((StatsSwappingView) statsSwappingView);
            view.setTag(type);
            view.setFieldIndex(getCFOField(type));
            applyStatView(view, clientAccountMargin);

            // profit/loss is coloured by its sign
            if (type == 2) {
                setTextColor(view, clientAccountMargin);
            }
        }
    }

    /**
     * @return field for cfo
     */
    public int getCFOField(int field) {
        // Out-of-range input returns -1; getCaption then gives "not available" and getText gives
        // an empty string.
        if (field < 0 || field > 4)
            return -1;
        // Maps a summary box type to the field index that getCaption and getText use: 0→0, 1→4,
        // 2→2, 3→3, 4→4. So the box tagged as type 1 gets field 4's caption and value.
        return new int[]{0, 4, 2, 3, 4}[field];
    }

    private void applyStatView(StatsSwappingView statsSwappingView, ClientAccountMarginDTO clientAccountMargin) {
        // The caption is set even when the value is not.
        statsSwappingView.setCaption(getCaption(statsSwappingView.getContext(), statsSwappingView.getFieldIndex()));
        Resources resources = statsSwappingView.getResources();
        String notAvailableString = resources.getString(R.string.not_available);
        if (clientAccountMargin instanceof TradeAccountMarginDTO) {
            final TradeAccountMarginDTO marginDTO = (TradeAccountMarginDTO) clientAccountMargin;
            // A negative trading account id shows "not available" in place of a value.
            if (marginDTO.getTradingAccountId() < 0) {
                statsSwappingView.setText(notAvailableString);
                return;
            }
            // A margin for another trading account leaves the previous value in place. The current
            // account id is read from the application's session settings.
            if (!("" + marginDTO.getTradingAccountId()).equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
                return;
            }
        }
        statsSwappingView.setText(getText(clientAccountMargin, statsSwappingView.getFieldIndex()));
    }

    /**
     * Formats one margin field as money. Field 2 adds the account currency code, and unknown
     * fields give "".
     */
    private CharSequence getText(ClientAccountMarginDTO clientAccountMargin, int field) {
        switch (field) {
            case 0:
                // Rounding happens before the range check. For example, 129.4 rounds to 129 and
                // shows the warning, 129.6 rounds to 130 and hides it, and 0 or any negative value
                // hides it.
                long mi = Math.round(clientAccountMargin.getMarginIndicator());
                if (mi > 0 && mi < 130) {
                    mWarning.setVisibility(View.VISIBLE);
                } else {
                    mWarning.setVisibility(View.GONE);
                }
                return Common.formatMoney(clientAccountMargin.getMargin());
            case 1:
                return Common.formatMoney(clientAccountMargin.getCash());
            case 2:
                return Common.formatMoneyWithCurrencyCode(Controller.getInstance().getClientAccountCurrency(), clientAccountMargin.getOpenTradeEquity());
            case 3:
                return Common.formatMoney(clientAccountMargin.getTradingResource());
            case 4:
                return Common.formatMoney(clientAccountMargin.getNetEquity());
        }
        return "";
    }

    /**
     * Static, so the account summary code can use it with any activity's context; field 1 inserts
     * the client account currency.
     */
    private static String getCaption(Context context, int field) {
        switch (field) {
            case 0:
                return context.getResources().getString(R.string.total_margin);
            case 1:
                return context.getResources().getString(R.string.cash_x, Controller.getInstance().getClientAccountCurrency());
            case 2:
                return context.getResources().getString(R.string.dashboard_profit_loss);
            case 3:
                return context.getResources().getString(R.string.trading_resources);
            case 4:
                return context.getResources().getString(R.string.net_equity);
        }
        return context.getString(R.string.not_available);
    }

    //***************************************************************************
    //***************                               Positions
    //***************************************************************************

    protected void preparePositionsAdapter() {
        // Starts with an empty market id array; updateOpenPositions fills it.
        PositionsAdapter adapter = new PositionsAdapter(this, new int[0], false, true, true);
        setPositionsAdapter(adapter);
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // Auto-measure lets a list inside the scrolling dashboard size itself to its rows.
        layoutManager.setAutoMeasureEnabled(true);
        return layoutManager;
    }

    public void setPositionsAdapter(PositionsAdapter adapter) {
        // Locks on the activity while the adapter is swapped. The data observer is moved from the
        // old adapter to the new one so only the current adapter drives it.
        synchronized (this) {
            if (mPositionsAdapter != null) {
                mPositionsAdapter.unregisterAdapterDataObserver(mPositionsObserver);
            }
            mPositionsAdapter = adapter;

            if (mPositionsAdapter != null) {
                mPositionsAdapter.setOnItemClickListener(this);
                mPositionsAdapter.registerAdapterDataObserver(mPositionsObserver);
            }
            mPositionsList.setAdapter(adapter);
        }
    }

    @Override
    public void updateOpenPositions(ApiTradeOrderDTO[] positions) {
        if (mPositionsAdapter != null) {
            // Streaming for the old position markets stops before the adapter is replaced. Once
            // the new data is in, market information, cached prices and streaming are requested
            // for the new ids, along with cached trade margins.
            Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), false);
        }

        mPositionsAdapter.updateOpenPositions(positions);
        Controller.getInstance().requestMarketInformation(mPositionsAdapter.getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(DashboardActivity.this, mPositionsAdapter.getMarketIds());
        Controller.getInstance().streamMarket(mPositionsAdapter.getMarketIds(), true);
        Controller.getInstance().requestTradeMarginCache();

        setLoadingIndicatorVisible(false, POSITIONS);
        // Ends the position-and-orders timing that AppAnalyzer started under this activity's key.
        AppAnalyzer.stop(AppAnalyzer.getPositionAndOrdersKey(this));
    }

    @Override
    public void updateOpenPosition(ApiTradeOrderDTO order) {
        // Status 3 adds the position and subscribes to its market; status 9 removes it; any other
        // status is ignored.
        switch (order.getStatusId()) {
            case 3:
                mPositionsAdapter.processPositionOpen(order);
                getController().requestMarketInformation(order.getMarketId());
                getController().streamMarket(order.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{order.getMarketId()});
                break;
            case 9:
                mPositionsAdapter.processPositionClose(order.getOrderId());
                break;
        }
    }

    /**
     * Overrides only onChanged, so only full data-set notifications make the list visible. The
     * same observer is also registered on the orders adapter, and in both cases it acts on
     * mPositionsList.
     */
    private final RecyclerView.AdapterDataObserver mPositionsObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            RecyclerView list = mPositionsList;
            RecyclerView.Adapter adapter = mPositionsAdapter;

            if (list != null) {
                list.setVisibility(View.VISIBLE);
            }
        }
    };


    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] marketInfos) {
        super.updateMarketInformation(marketInfos);
        // An empty update stops after the base class has handled it, so none of the adapters is
        // touched.
        if (marketInfos.length == 0) {
            return;
        }
        Log.streaming(TAG, "Markets information updated size:" + marketInfos.length);

        // Both trading adapters get the information; orders need it because a newly placed order
        // may be on a market not seen before.
        mPositionsAdapter.updateMarkets(marketInfos);

        //if order is placed then it could be new market
        mOrdersAdapter.updateMarkets(marketInfos);

        // The watchlist adapter does not exist until prepareWatchlistAdapter has run.
        if (mWatchlistAdapter == null) {
            return;
        }

        mWatchlistAdapter.updateMarkets(marketInfos);

        // The watchlist spinner is cleared once the number of markets the adapter reports as
        // updated equals the number of watchlist ids. For example, 8 ids and 8 updated markets
        // hide it, while 8 and 7 keep it.
        if (getMarketIds().length == mWatchlistAdapter.getUpdatedMarketIds().length) {
            setLoadingIndicatorVisible(false, WATCHLIST);
        }
    }

    public void setLoadingIndicatorVisible(boolean visible, int id) {
        RecyclerView list = null;
        View progress = null;
        switch (id) {
            case POSITIONS:
                list = mPositionsList;
                progress = mPositionsLoadingIndicator;
                break;
            case ORDERS:
                list = mOrdersList;
                progress = mOrdersLoadingIndicator;
                break;
            case WATCHLIST:
                list = mWatchlistList;
                progress = mWatchlistsLoadingIndicator;
                break;
        }
        // Showing progress hides the list and the reverse; an unknown id changes neither.
        if (progress != null && list != null) {
            list.setVisibility(visible ? View.GONE : View.VISIBLE);
            progress.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        // Runs on every call, so the login metric stops at the first moment all three lists are
        // visible.
        stopLoginMetricCounting();
    }

    @Override
    public void marketUpdated(StreamingPriceDTO newPrice) {
        // A single price goes to positions and orders only, not to the watchlist.
        mPositionsAdapter.updatePrice(newPrice);
        mOrdersAdapter.updatePrice(newPrice);
    }

    /**
     * @param prices - new market prices
     */
    @Override
    public void marketUpdated(List<StreamingPriceDTO> prices) {
        StreamingPriceDTO[] newPrice;
        // A null list becomes an empty array, and each adapter is null-checked because a batch can
        // arrive before all adapters exist.
        if (prices != null) {
            newPrice = prices.toArray(new StreamingPriceDTO[prices.size()]);
        } else {
            newPrice = new StreamingPriceDTO[0];
        }

        if (mPositionsAdapter != null) {
            mPositionsAdapter.updatePrices(newPrice);
        }
        if (mWatchlistAdapter != null) {
            mWatchlistAdapter.updatePrices(newPrice);
        }

        if (mOrdersAdapter != null) {
            mOrdersAdapter.updatePrices(newPrice);
        }
    }

    private void requestPositions(String id) {
        setLoadingIndicatorVisible(true, POSITIONS);
        getController().requestOpenPositions(id, this);
        // Also updates the shown account code to the requested account.
        setAccountCode(id);
    }

    //***************************************************************************
    //***************                                Orders
    //***************************************************************************

    protected void prepareOrdersAdapter() {
        // Starts empty; updateOrders fills it.
        OrdersAdapter adapter = new OrdersAdapter(this, new int[0], true);
        setOrdersAdapter(adapter);
    }

    public void setOrdersAdapter(OrdersAdapter adapter) {
        // Same swap pattern as setPositionsAdapter, using the same observer instance.
        synchronized (this) {
            if (mOrdersAdapter != null) {
                mOrdersAdapter.unregisterAdapterDataObserver(mPositionsObserver);
            }

            mOrdersAdapter = adapter;

            if (mOrdersAdapter != null) {
                mOrdersAdapter.setOnItemClickListener(this);
                mOrdersAdapter.registerAdapterDataObserver(mPositionsObserver);
            }

            mOrdersList.setAdapter(adapter);
        }
    }

    private void requestOrders(String id) {
        setLoadingIndicatorVisible(true, ORDERS);
        getController().requestActiveOrders(this, id);
        setAccountCode(id);
    }

    @Override
    public void updateOrders(ApiStopLimitOrderDTO[] orders) {
        // Kept for the OCO lookup in onItemClick.
        this.orders = orders;

        if (mOrdersAdapter != null) {
            // Same refresh order as positions: stop the old markets, load the new orders, then
            // fetch information, cached prices and streaming for the new ids.
            Controller.getInstance().streamMarket(mOrdersAdapter.getMarketIds(), false);
        }

        mOrdersAdapter.updateOrders(orders);
        Controller.getInstance().requestMarketInformation(mOrdersAdapter.getMarketIds());
        Controller.getInstance().requestMarketStreamingCache(DashboardActivity.this, mOrdersAdapter.getMarketIds());
        Controller.getInstance().streamMarket(mOrdersAdapter.getMarketIds(), true);
        setLoadingIndicatorVisible(false, ORDERS);
        AppAnalyzer.stop(AppAnalyzer.KEY_ORDERS_LOAD);
    }

    @Override
    public void orderUpdated(OrderDTO order, DmaOrderDTO dmaOrder) {
        if (order != null) {
            // These four statuses, compared case-insensitively, take the order off the orders
            // list.
            if ("closed".equalsIgnoreCase(order.getStatus())
                    || "open".equalsIgnoreCase(order.getStatus())
                    || "cancelled".equalsIgnoreCase(order.getStatus())
                    || "rejected".equalsIgnoreCase(order.getStatus())) {
                int orderId = order.getOrderId();
                if ("open".equalsIgnoreCase(order.getStatus())) {
                    // An order reported as open is fetched as an open position; the reply comes
                    // back through updateOpenPosition.
                    getController().requestOpenPosition("" + order.getOrderId(), this);
                }
                // An id not found among the orders is tried as a position to close.
                if (!processDeletedOrder(orderId)) {
                    processDeletePosition(orderId);
                }
            } else {
                // Any other status refetches the active order; the reply comes back through
                // updateOrder.
                getController().requestActiveOrder("" + order.getOrderId(), this);
            }
        } else {
            String status = dmaOrder.getOrderStatus();
            // For DMA orders only status "0" refetches the order; every other status removes it.
            switch (status) {
                case "0":
                    getController().requestActiveOrder("" + dmaOrder.getOrderId(), this);
                    break;
                default:
                    processDeletedOrder(dmaOrder.getOrderId());
                    break;
            }
        }
    }

    /**
     * process deleted order
     *
     * @param orderId - order id
     */
    private boolean processDeletedOrder(int orderId) {
        // Returns true only when the adapter held and removed the id; the whole list is then
        // refreshed.
        OrdersAdapter adapter = mOrdersAdapter;
        if (adapter.remove(orderId)) {
            adapter.notifyDataSetChanged();
            return true;
        }
        return false;
    }

    private boolean processDeletePosition(int orderId) {
        return mPositionsAdapter.processPositionClose(orderId);
    }

    @Override
    public void updateOrder(ApiStopLimitOrderDTO order) {
        // A null order is ignored.
        if (order == null)
            return;

        // These status ids remove the order; all others treat it as live, update or add it, and
        // subscribe to its market.
        switch (order.getStatusId()) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                //delete oco order from ocolist, or order itself
                processDeletedOrder(order.getOrderId());
                break;
            default:
                processAcceptedOrder(order);
                getController().requestMarketInformation(order.getMarketId());
                getController().streamMarket(order.getMarketId(), true);
                getController().requestMarketStreamingCache(this, new int[]{order.getMarketId()});
                break;
        }
    }

    private void processAcceptedOrder(ApiStopLimitOrderDTO original) {
        OrdersAdapter adapter = mOrdersAdapter;
        // An order already listed is updated in place on its adapter item, so the row keeps its
        // position.
        if (adapter.contains(original.getOrderId())) {
            ActiveOrdersAdapterDTO order = adapter.getItem(adapter.getItemPosition(original.getOrderId()));
            order.setExpiryDateTimeUTC(original.getExpiryDateTimeUTC());
            order.setLastChangedDateTimeUTC(original.getLastChangedDateTimeUTC());
            order.setIfDone(original.getIfDone());
            order.setOcoOrder(original.getOcoOrder());
            order.setQuantity(original.getQuantity());
            order.setTriggerPrice(original.getTriggerPrice());
            order.setStatusId(original.getStatusId());
            order.setTypeId(original.getTypeId());
            order.setApplicability(original.getApplicability());
        } else if (!Controller.getInstance().isMultipleAccount()) {
            addCreatedOrder(original);
        } else if (("" + original.getTradingAccountId()).equals(Controller.getInstance().getApplication().getSessionSettings().getCurrentAccountId())) {
            addCreatedOrder(original);
        }
        // Runs in every branch, including when nothing changed, and fires the shared data
        // observer.
        adapter.notifyDataSetChanged();
    }

    private void addCreatedOrder(ApiStopLimitOrderDTO originalOrder) {
        OrdersAdapter adapter = mOrdersAdapter;
        adapter.addOrder(originalOrder);
        // Market information and streaming are requested only when the adapter reports no market
        // with this id after the order was added.
        if (!adapter.haveMarketId(originalOrder.getMarketId())) {
            getController().requestMarketInformation(originalOrder.getMarketId());
            getController().streamMarket(new int[]{originalOrder.getMarketId()}, true);
        }
    }


    @Override
    public void tradingAccountSwitched(String tradingAccountId) {
        super.tradingAccountSwitched(tradingAccountId);
        // With multiple trading accounts a switch reloads orders, watchlists and positions for the
        // new account. Banners are cleared and fetched again whatever the account setup.
        if (getController().isMultipleAccount()) {
            requestOrders(tradingAccountId);
            requestWatchlists();
            requestPositions(tradingAccountId);
        }

        getController().deleteBanners();
        requestBannersState();
    }

    @Override
    public void clientAccountSwitched(String clientAccountId) {
        super.clientAccountSwitched(clientAccountId);
        // A client account switch reloads the lists only for single-account users, using the
        // current account id from session settings.
        if (!getController().isMultipleAccount()) {
            requestOrders(getSessionSettings().getCurrentAccountId());
            requestWatchlists();
            requestPositions(getSessionSettings().getCurrentAccountId());
        }

    }

    protected void requestWatchlists() {
        setLoadingIndicatorVisible(true, WATCHLIST);
        // With no current watchlist code, the popular markets list is used. If none is cached, a
        // tag search with a limit of 200 is started and its reply arrives in updateMarketsList.
        // Otherwise the Controller's watchlists are requested and arrive in updateWatchlists.
        if (TextUtils.isEmpty(Controller.currentWatchlistCode)) {
            ApiMarketDTO[] list = getController().getPopularMarkets();
            if (list == null || list.length == 0) {
                getController().requestSearchTags("", getController().getPopulatMarketsTag(),
                        200, this);
            }
            // Null when no popular markets are cached yet; onInvalidateRequired fills it in later.
            mWatchlist = createPopularWatchlist();
            initWatchList();
        } else {
            getController().requestWatchlists(true);
        }
    }

    @Override
    public void updateWatchlists(ApiClientAccountWatchlistDTO[] watchlists) {
        // When the watchlists are empty, a default watchlist is created once, and the session flag
        // stops a second creation request. The list is not stored and no adapter is built on that
        // path.
        if (isWatchListsEmpty(watchlists)) {
            String defaultWatchlsitName = getResources().getString(R.string.default_watchlist_name);
            getController().requestCreateWatchlist(defaultWatchlsitName, 0);
            getSessionSettings().setDefaultWatchlistRequested(true);
        } else {
            this.watchlists = watchlists;
            initWatchList();
        }
    }

    private boolean isWatchListsEmpty(ApiClientAccountWatchlistDTO[] watchlists) {
        // True only for a logged-in user with a null or empty array for whom the default watchlist
        // has not yet been requested.
        return !Controller.getInstance().isPreloginMode() &&
                (watchlists == null || watchlists.length == 0) && !getSessionSettings().isDefaultWatchlistRequested();
    }

    protected void initWatchList() {
        String watchlistId = Controller.currentWatchlistCode;
        // The initial-screen extra is consumed on first use, so only the first call reads the
        // preferred watchlist from preferences ("-1" when unset). Later calls use the current
        // watchlist code.
        if (getIntent().hasExtra("initialScreenFlag")) {
            getIntent().removeExtra("initialScreenFlag");
            watchlistId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("preference_initial_watchlist", "-1");
        }
        moveToWatchlist(watchlistId);
        prepareWatchlistAdapter();
    }

    private void moveToWatchlist(String id) {
        // An empty id or no stored watchlists leaves mWatchlist as it was, and so does an id with
        // no match.
        if (TextUtils.isEmpty(id) || watchlists == null || watchlists.length <= 0)
            return;
        for (int i = 0; i < watchlists.length; i++) {
            // Ids are matched case-insensitively; the first match wins, and its description
            // becomes the card title.
            if (id.equalsIgnoreCase(watchlists[i].getWatchlistId())) {
                mWatchlist = watchlists[i];
                mWatchlistName.setText(mWatchlist.getWatchlistDescription());
                setLoadingIndicatorVisible(false, WATCHLIST);
                return;
            }
        }
    }


    @Override
    public void updateMarketsList(ApiMarketDTO[] map) {
        // Markets from the tag search are stored as popular markets only if none were cached, and
        // then the watchlist is rebuilt. The spinner is cleared either way.
        ApiMarketDTO[] popularList = getController().getPopularMarkets();
        if (popularList == null || popularList.length == 0) {
            getController().setPopularMarkets(map);
            onInvalidateRequired();
        }
        setLoadingIndicatorVisible(false, WATCHLIST);
    }


    public void onInvalidateRequired() {

        // Only an absent or empty watchlist is replaced; a real watchlist with items is kept.
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            ApiMarketDTO[] list = Controller.getInstance().getPopularMarkets();
            if (list != null && list.length > 0) {
                mWatchlist = createPopularWatchlist();
                prepareWatchlistAdapter();
            }
        }
    }

    private void prepareWatchlistAdapter() {
        if (mWatchlistList == null) {
            return;
        }
        int[] ids = getMarketIds();
        // Popular markets keep their own ordering comparator, while a named watchlist is ordered
        // by the position of each id in the watchlist.
        Comparator comparator = TextUtils.isEmpty(Controller.currentWatchlistCode) ?
                new PopularMarketsFragment.PopularMarketsComparator() :
                new MarketAdapter.TargetComporator(ids);
        // The adapter gets only the first min(length, limit) ids. For example, 8 ids with a limit
        // of 3 give ids 0 to 2, and 5 on tablets give ids 0 to 4. Information, cached prices and
        // streaming are still requested for all 8.
        mWatchlistAdapter = new MarketAdapter(DashboardActivity.this, Arrays.copyOfRange(ids, 0, Math.min(ids.length, DASHBOARD_ITEMS_LIMIT)), false, true,  comparator);
        mWatchlistAdapter.setOnItemClickListener(this);
        mWatchlistAdapter.setFooterAlwaysVisible(true);
        mWatchlistList.setAdapter(mWatchlistAdapter);
        Controller.getInstance().requestMarketInformation(ids);
        Controller.getInstance().requestMarketStreamingCache(DashboardActivity.this, ids);
        Controller.getInstance().streamMarket(ids, true);

        // With no ids the spinner stays until updateMarketsList or another callback clears it.
        if (ids.length > 0) {
            setLoadingIndicatorVisible(false, WATCHLIST);
        }
    }

    protected int[] getMarketIds() {
        // Returns the market id of each item, in watchlist order, or an empty array when there is
        // no watchlist or it has no items.
        if (mWatchlist == null || mWatchlist.getItems().length == 0) {
            return new int[0];
        } else {
            int[] ids = new int[mWatchlist.getItems().length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mWatchlist.getItems()[i].getMarketId();
            }
            return ids;
        }
    }


    private ApiClientAccountWatchlistDTO createPopularWatchlist() {
        // Sorts the array returned by getPopularMarkets itself, highest weighting first, and wraps
        // each market id in a new watchlist item. Returns null when there are no markets.
        ApiMarketDTO[] markets = Controller.getInstance().getPopularMarkets();
        ApiClientAccountWatchlistDTO watchlistDTO = new ApiClientAccountWatchlistDTO();
        if (markets != null && markets.length > 0) {
            int size = markets.length;
            Arrays.sort(markets, new PopularWatchlistComparator());
            ApiClientAccountWatchlistItemDTO[] items = new ApiClientAccountWatchlistItemDTO[size];
            for (int i = 0; i < size; i++) {
                items[i] = new ApiClientAccountWatchlistItemDTO();
                items[i].setMarketId(markets[i].getMarketId());
            }
            watchlistDTO.setItems(items);
        } else {
            return null;
        }
        return watchlistDTO;
    }


    @Override
    public void onItemClick(View view, Object item, int position) {
        // Three kinds of rows are handled (position, order, market); any other item is ignored.
        if (item instanceof OpenPositionsAdapterDTO) {
            OpenPositionsAdapterDTO posObj = (OpenPositionsAdapterDTO) item;
            if (posObj != null) {
                AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
                Intent intent = new Intent(DashboardActivity.this, PositionActivity.class);
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean", posObj);
                intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mPositionsAdapter.getMarketInfo(posObj.getMarketId()));
                intent.putExtra("com.garvatix.ifx.intent_extra.trade_origin", "PositionsList Activity");
                // Marks that the position screen is opened from the dashboard
                intent.putExtra("com.garvatix.ifx.intent_extra.position_bean_from_dashboard", true);
                startActivity(intent);
            }
        } else if (item instanceof ActiveOrdersAdapterDTO) {
            ActiveOrdersAdapterDTO orderObj = (ActiveOrdersAdapterDTO) item;
            // An order opens a screen only when its market information is known and it is not a
            // DMA order; otherwise the tap does nothing.
            if (mOrdersAdapter.getMarketInfo(orderObj.getMarketId()) != null && !orderObj.isDmaOrder()) {

                Intent intent;
                // An order with a parent id, or one marked associated, is a stop or limit order on
                // a position and opens the modify screen with the parsed parent id.
                if (!TextUtils.isEmpty(orderObj.getParentOrderId()) || orderObj.isAssociated()) {
                    AppAnalyzer.start(AppAnalyzer.KEY_STOP_AND_LIMIT_LOAD);
                    //modify or close position
                    intent = new Intent(DashboardActivity.this, ModifyStopOrLimitOrderActivity.class);
                    intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mOrdersAdapter.getMarketInfo(orderObj.getMarketId()));
                    intent.putExtra("com.garvatix.ifx.intent_extra.position_id", Integer.parseInt(orderObj.getParentOrderId()));
                    intent.putExtra("com.garvatix.ifx.intent_extra.order_id", orderObj.getOrderId());
                } else {
                    AppAnalyzer.start(AppAnalyzer.KEY_ORDER_LOAD);
                    //modify or cancel order
                    intent = new Intent(DashboardActivity.this, DealTicketActivity.class);
                    intent.putExtra("com.garvatix.ifx.intent_extra.market_info", mOrdersAdapter.getMarketInfo(orderObj.getMarketId()));
                    intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", orderObj);
                    // Scans the last orders array for an order whose OCO partner is the tapped
                    // order. If one is found, its id is added and the order_bean extra is
                    // overwritten with that order, because putExtra replaces a value under the
                    // same key.
                    for (ApiStopLimitOrderDTO order : orders) {
                        if (order.getOcoOrder() != null && order.getOcoOrder().getOrderId() == orderObj.getOrderId()) {
                            intent.putExtra("com.garvatix.ifx.intent_extra.main_order_id", order.getOrderId());
                            intent.putExtra("com.garvatix.ifx.intent_extra.order_bean", order);
                            break;
                        }
                    }
                }
                startActivity(intent);
            }
        } else if (item instanceof ApiMarketInformationDTO) {
            ApiMarketInformationDTO marketObj = (ApiMarketInformationDTO) item;
            if (marketObj != null) {
                AppAnalyzer.start(AppAnalyzer.KEY_MARKET_DETAIL_LOAD);
                // The detail screen gets all watchlist market ids, not just the shown rows,
                // together with the tapped market's id.
                DetailedViewActivity.intentActivity(this, getMarketIds(), marketObj.getMarketId());
            }
        }
    }

    @Override
    public void updateTradeMargin(TradeMarginDTO tradeMarginDTO) {
        // Margins matter only to position rows, so they go to the positions adapter alone.
        if (mPositionsAdapter != null) {
            mPositionsAdapter.updateTradeMargin(tradeMarginDTO);
        }
    }

    @Override
    public void updateTradeMargin(List<TradeMarginDTO> tradeMarginDTOs) {
        if (mPositionsAdapter != null) {
            mPositionsAdapter.updateTradeMargin(tradeMarginDTOs);
        }
    }


    @Override
    public void orderResponse(ApiTradeOrderResponseDTO apiOrderResponse) {
    }

    private void stopLoginMetricCounting() {
        // Login timing stops only when all three lists report themselves visible.
        if (mPositionsList.isVisible()
                && mOrdersList.isVisible()
                && mWatchlistList.isVisible()) {
            Controller.getInstance().stopPerformanceMeasuring(AppMetric.Type.LOGIN);
        }
    }

    @Override
    public void onError(BaseRequest request, Throwable th) {
    }

    private void requestBannersState() {
        // Banners stay hidden until the Controller replies, and are fetched only when it says they
        // should be shown.
        bannersList.setVisibility(View.GONE);
        if (getController().needShowBanners()) {
            getController().getBanners();
        }
    }

    @Override
    public void updateBanners(ArrayList<ApiBannerDTO> banners) {
        // A null list leaves the banners hidden. An empty list makes the view visible, but reports
        // to updateBannersState that there is nothing to show.
        if (banners != null) {
            bannersList.setVisibility(View.VISIBLE);
            bannersAdapter.setData(banners);
            updateBannersState(banners.size() > 0);
        }
    }

    private void prepareBannerAdapter() {
        bannersAdapter = new BannersAdapter(null, this);
        bannersList.setAdapter(bannersAdapter);
    }

    @Override
    public void onBannerClick(ApiBannerDTO banner) throws UnsupportedEncodingException {
        String mobileURL = banner.getMobileLink();
        if (!TextUtils.isEmpty(mobileURL)) {
            // The same {0} and {1} placeholders as the PII URL, here encoded explicitly as UTF-8.
            String formattedPiiUrl = mobileURL
                    .replace("{0}", URLEncoder.encode(getController().getSessionId(), "UTF-8"))
                    .replace("{1}", URLEncoder.encode(getController().getClientAccountUserName(), "UTF-8"));
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.URL", formattedPiiUrl);
            intent.putExtra("com.garvatix.ifx.activity.WebViewActivity.USE_HTML_TITLE", true);
            startActivity(intent);
        }
        // The banner is deleted whether or not it had a link. The list is then fetched again and
        // the navigation drawer rebuilt.
        getController().deleteBanner(banner.getId());
        requestBannersState();
        initNavigationDrawer();
    }

    /**
     * Sort watchlist by weighting field
     */
    public static class PopularWatchlistComparator implements Comparator<ApiMarketDTO> {

        /**
         * Puts nulls last and higher weighting first, and breaks ties by name in ascending,
         * case-insensitive order, since negating rhs.compareToIgnoreCase(lhs) gives lhs against
         * rhs. For example, weightings 5 and 3 put 5 first, and with equal weightings "aluminium"
         * comes before "Gold".
         */
        public int compare(ApiMarketDTO lhs, ApiMarketDTO rhs) {
            if (lhs == null && rhs == null) {
                return 0;
            } else if (lhs == null) {
                return 1;
            } else if (rhs == null) {
                return -1;
            } else if (lhs.getWeighting() == rhs.getWeighting()) {
                return -1 * rhs.getName().compareToIgnoreCase(lhs.getName());
            }

            return (lhs.getWeighting() > rhs.getWeighting()) ? -1 : 1;
        }
    }
}
