/*
 * Base screen that lists markets with streaming prices, optional mini charts and trade buttons,
 * acting as the controller's listener for market lists, streaming prices, historical prices and
 * market information. Incoming market arrays are kept in markets, turned into streaming rows and
 * handed to a MarketListAdapter chosen from the alternative-view preference; unchanged lists are
 * resubscribed rather than rebuilt. Listeners are registered in onResume and removed in onPause.
 * While the charts adapter is shown, a timer refreshes chart history once per price-bar interval.
 * The markets array is carried across recreation through the saved instance state.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.adapter.BaseDTOAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.adapter.ChangeFieldAdapter;
import com.garvatix.ifx.adapter.MarketChartsListAdapter;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.adapter.MarketPlainListAdapter;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.HistoricalPriceValue;
import com.garvatix.ifx.controller.listener.HistoricalPricesListener;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.controller.listener.OnSpreadButtonListener;
import com.garvatix.ifx.util.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class InstrumentsListActivity extends
        ThemeLanguageAwareListActivity implements MarketsListListener,
        MarketStreamingListener, HistoricalPricesListener,
        MarketInformationListener, OnSpreadButtonListener, LookupListener {

    private TextView changeColumnHeader;
    /**
     * Tag passed with every trade request started from this screen.
     */
    protected final String TRADE_ORIGIN = "PopularMarkets Activity";
    /**
     * Defaults to 15-minute bars; buildLayout may replace it from resources, and its length is
     * also the refresh timer's period.
     */
    protected PriceBarsInterval HISTORICAL_PRICES_INTERVAL = new PriceBarsInterval(
            15, PriceBarsInterval.PriceInterval.MINUTE);

    private static final String STATE_KEY_MARKETS = "markets";
    /**
     * Last list received, possibly null; read by list updates, the timer thread and state saving.
     */
    protected ApiMarketDTO[] markets;

    /**
     * Null whenever no refresh is scheduled; only the start and stop methods change it.
     */
    protected Timer historicalUpdateTimer;

    @Override
    public void tradingAccountSwitched(String accountId) {
        super.tradingAccountSwitched(accountId);
        // Only multiple-account setups reload on a trading account switch, and the reload is
        // forced even though the markets are unchanged.
        if (getController().isMultipleAccount()) {
            setLoadingIndicatorVisible(true);
            MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
            adapter.clear();
            updateMarketsList(markets, true);
        }
    }

    @Override
    public void clientAccountSwitched(String accountId) {
        super.clientAccountSwitched(accountId);
        // This is the opposite case: single-account setups reload on a client account switch.
        if (getController().isMultipleAccount() == false) {
            setLoadingIndicatorVisible(true);
            MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
            adapter.clear();
            updateMarketsList(markets, true);
        }
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
        updateMarketsList(markets, false);
    }

    /**
     * A changed or forced list is rebuilt: rows are cleared, every subscription and queued request
     * is dropped, new rows are added, and history is renewed for their ids. An unchanged list
     * keeps its rows, resubscribes to the stored ids and restores history. Mid prices are
     * requested in both cases.
     */
    public void updateMarketsList(ApiMarketDTO[] markets, boolean forceUpdate) {
        MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
        this.markets = markets;
        setLoadingIndicatorVisible(false);

        if (!adapter.isListsEqual(markets) || forceUpdate) {
            adapter.clear();
            getController().unsubscribeFromAllMarkets();
            getController().clearRequestQueue();
            // With null markets the method stops after clearing, leaving an empty list and no
            // subscriptions.
            if (markets == null) {
                return;
            }
            List<StreamingPriceDTO> ret = new ArrayList<StreamingPriceDTO>();
            for (ApiMarketDTO apiMarketDTO : markets) {
                StreamingPriceDTO streamingPriceDTO = new StreamingPriceDTO();
                streamingPriceDTO.setMarketName(apiMarketDTO.getName());
                streamingPriceDTO.setMarketId(apiMarketDTO.getMarketId());
                streamingPriceDTO.setWeighting(apiMarketDTO.getWeighting());
                ret.add(streamingPriceDTO);
            }

            adapter.addAll(ret);
            adapter.renewMarketList(adapter.getMarketIds(),
                    HISTORICAL_PRICES_INTERVAL, "MID",
                    this);
        } else {
            // Ids are taken in list order; for example, markets with ids 5 and 9 give [5, 9].
            int[] ids = new int[markets.length];
            for (int i = 0; i < markets.length; i++) {
                ids[i] = markets[i].getMarketId();
            }
            getController().streamMarket(ids, true);
            adapter.restoreMarketList(ids, HISTORICAL_PRICES_INTERVAL,
                    "MID", this);
        }
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] infos) {
        super.updateMarketInformation(infos);
        ((MarketListAdapter) getListAdapter()).addMarketInfo(infos);
        // After the adapter stores the info, the controller's streaming cache is requested for the
        // current markets.
        updateMarketsFromStreamingCache();
    }

    @Override
    public void marketUpdated(final StreamingPriceDTO streamingMarket) {
        ((MarketListAdapter) getListAdapter()).marketUpdated(streamingMarket);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> streamingMarkets) {

        ((MarketListAdapter) getListAdapter()).marketUpdated(streamingMarkets);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        super.buildLayout(savedInstanceState);

        // The resource index selects a period entry. An out-of-range index, or a value Long.decode
        // cannot parse (it accepts decimal, 0x or # hex, and leading-0 octal), keeps the 15-minute
        // default.
        int index = getResources().getInteger(R.integer.default_chart_period_index);
        String[] values = getResources().getStringArray(R.array.chart_history_period_values);
        if (index >= 0 && index < values.length) {
            try {
                HISTORICAL_PRICES_INTERVAL = new PriceBarsInterval(Long.decode(values[index]));
            } catch (NumberFormatException e) {
            }
        }

        View changeContainer = findViewById(R.id.changeContainer);
        if (changeContainer != null) {
            // Tapping the change header cycles the plain adapter's change column; other adapters
            // ignore the tap.
            changeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
                    if (adapter instanceof MarketPlainListAdapter) {
                        ((MarketPlainListAdapter) adapter).nextChangeField();
                    }
                }
            });
            changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);
        }

        // applyListMode installs the adapter, so it must run before the scroll listener below
        // casts getListAdapter.
        applyListMode();
        setItemsCanFocus(true);

        // Row updates are paused while the list scrolls and resumed once it goes idle.
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ((BaseDTOAdapter) getListAdapter()).enableUpdate();
                } else {
                    ((BaseDTOAdapter) getListAdapter()).disableUpdate();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * A single instance, so applyListMode can attach it to each new plain adapter and forward
     * column changes to the header text.
     */
    final ChangeFieldAdapter.OnChangeFieldChangedListener listener = new ChangeFieldAdapter.OnChangeFieldChangedListener() {

        @Override
        public void onChangeFieldChanged(ChangeField changeField) {
            onChangeColumnChanged(changeField);
        }
    };

    /**
     * Does nothing when the layout has no header; unknown field ids leave the text as it is. For
     * percent, the header is the change label followed by a percent sign.
     */
    protected void onChangeColumnChanged(ChangeField changeField) {
        if (changeColumnHeader == null)
            return;

        switch (changeField.id()) {
            case R.id.ChangeField_change:
                changeColumnHeader.setText(R.string.change);
                break;
            case R.id.ChangeField_change_percent:
                changeColumnHeader.setText(String.format("%s%%",
                        getString(R.string.change)));
                break;
            case R.id.ChangeField_high:
                changeColumnHeader.setText(R.string.high);
                break;
            case R.id.ChangeField_low:
                changeColumnHeader.setText(R.string.low);
                break;
            case R.id.ChangeField_spread:
                changeColumnHeader.setText(R.string.spread);
                break;
            case R.id.ChangeField_update:
                changeColumnHeader.setText(R.string.updated);
                break;
            default:
                break;
        }
    }

    /**
     * Swaps in the adapter for the current preference and carries the old rows over. Each old item
     * becomes a market holding only its id and name, and a forced update rebuilds the new adapter
     * from them. The timer is stopped first and restarted only for the charts adapter; the old
     * plain adapter's change listener is detached.
     */
    protected void applyListMode() {
        stopHistoricalUpdateTimer();

        MarketListAdapter oldAdapter = (MarketListAdapter) getListAdapter();
        setListAdapter(chooseListAdapter());

        if (oldAdapter instanceof MarketPlainListAdapter)
            oldAdapter.setOnChangeFieldChangeListener(null);

        MarketListAdapter adapter = (MarketListAdapter) getListAdapter();

        if (adapter instanceof MarketPlainListAdapter) {
            final MarketPlainListAdapter a = (MarketPlainListAdapter) adapter;

            a.setOnChangeFieldChangeListener(listener);
            // Setting the field the adapter already has applies it again, and the header is synced
            // to it.
            ChangeField changeField = a.getChangeField();
            a.setChangeField(changeField);
            onChangeColumnChanged(changeField);
        }

        // On the first call there is no old adapter, so the list stays empty until markets arrive.
        if (oldAdapter != null) {
            StreamingPriceDTO[] stocks = oldAdapter.getItems();
            ApiMarketDTO[] markets = new ApiMarketDTO[stocks.length];
            for (int i = 0; i < stocks.length; i++) {
                markets[i] = new ApiMarketDTO();
                markets[i].setMarketId(stocks[i].getMarketId());
                markets[i].setName(stocks[i].getMarketName());
            }
            updateMarketsList(markets, true);
        }

        showTableHeader();

        if (getListAdapter() instanceof MarketChartsListAdapter) {
            startHistoricalUpdateTimer();
        }
    }

    /**
     * The alternative view gives plain rows, otherwise chart rows; subclasses may return other
     * adapters.
     */
    protected ListAdapter chooseListAdapter() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alternativeMarketView = sharedPrefs.getBoolean("preference_alternative_markets_view",
                Controller.defaultAlternativeMarketsView);
        if (alternativeMarketView) {
            return new MarketPlainListAdapter(this, R.layout.section_market_list_plain_row);
        } else {
            return new MarketChartsListAdapter(this, R.layout.section_market_list_row);
        }
    }

    /**
     * The header row is shown only for the alternative view, and the method is skipped when the
     * layout lacks the container.
     */
    protected void showTableHeader() {
        View tableHeaderContainer = findViewById(R.id.TableHeaderContainer);
        if (tableHeaderContainer == null)
            return;

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alternativeMarketView = sharedPrefs.getBoolean("preference_alternative_markets_view",
                Controller.defaultAlternativeMarketsView);
        if (alternativeMarketView) {
            tableHeaderContainer.setVisibility(View.VISIBLE);
        } else {
            tableHeaderContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Listeners are added before super.onResume; the loading indicator stays visible until a
     * markets array exists.
     */
    protected void onResume() {
        getController().addMarketsListListener(this);
        getController().addHistoricalPricesListener(this);
        getController().addMarketStreamingListener(this);
        getController().addMarketInformationListener(this);
        super.onResume();
        // dismiss loading indicator if we have markets
        if (markets != null)
            setLoadingIndicatorVisible(false);
        else
            setLoadingIndicatorVisible(true);

        ListAdapter adapter = getListAdapter();
        if (adapter != null && adapter instanceof MarketChartsListAdapter)
            startHistoricalUpdateTimer();
    }

    /**
     * Stops the timer and removes the same four listeners that onResume added.
     */
    protected void onPause() {
        super.onPause();

        stopHistoricalUpdateTimer();

        getController().removeMarketsListListener(this);
        getController().removeHistoricalPricesListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeMarketStreamingListener(this);
    }

    /**
     * Passes every row's market id in adapter order, together with the clicked row's id cast to
     * int.
     */
    public void onListItemClick(AbsListView parent, View view, int position,
                                long id) {
        StreamingPriceDTO[] stocks = ((MarketListAdapter) getListAdapter())
                .getItems();
        int[] ids = new int[stocks.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stocks[i].getMarketId();
        }
        DetailedViewActivity.intentActivity(this, ids, (int) id);
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    @Override
    public void updateHistoricalPrices(PriceBarDTO[] priceBars,
                                       @Nullable PriceBarDTO partialBar,
                                       int marketId,
                                       PriceBarsInterval interval,
                                       String priceType) {
        ((MarketListAdapter) getListAdapter()).updateHistoricalPrices(
                priceBars, partialBar, marketId, interval, priceType);
    }

    @Override
    public void updateHistoricalPrices(List<HistoricalPriceValue> prices) {
        // Each value is forwarded in turn to the single-market overload.
        for (int index = 0; index < prices.size(); index++) {
            updateHistoricalPrices(prices.get(index).getPriceBars(),
                    prices.get(index).getPartialBar(),
                    prices.get(index).getMarketId(),
                    prices.get(index).getInterval(),
                    prices.get(index).getPriceType());
        }
    }

    @Override
    public void currencyLookupReceived(String data) {
    }

    @Override
    public void onDestroy() {
        ((MarketListAdapter) getListAdapter()).onDestroy();
        super.onDestroy();
    }

    @Override
    public void instructionStatusReasonLookupReceived(String data) {
    }

    @Override
    public void orderStatusReasonLookupReceived(String data) {
    }

    @Override
    public void quantityStatusReasonLookupReceived(String data) {
    }

    /**
     * Buy, sell and generic trade each do nothing until market information for that row has
     * loaded; the generic trade passes no direction.
     */
    public void onBuyClick(View v, int position) {
        ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
                .getMarketInfo(position);
        if (marketInfo == null)
            return;
        Common.requestTradeActivity(this, marketInfo, "buy", 0, TRADE_ORIGIN);
    }

    public void onSellClick(View v, int position) {
        ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
                .getMarketInfo(position);
        if (marketInfo == null)
            return;
        Common.requestTradeActivity(this, marketInfo, "sell", 0, TRADE_ORIGIN);
    }

    @Override
    public void onTradeClick(View v, int position) {
        ApiMarketInformationDTO marketInfo = ((MarketListAdapter) getListAdapter())
                .getMarketInfo(position);
        if (marketInfo == null)
            return;
        Common.requestTradeActivity(this, marketInfo, null, 0, TRADE_ORIGIN);
    }

    /**
     * Starts from scratch: the first run and each repeat come one interval apart, for example 15
     * minutes with the default. The task runs on the timer's own thread and reads the current
     * adapter and markets on each run. It skips the run when either is null or when the adapter is
     * no longer the charts one.
     */
    protected void startHistoricalUpdateTimer() {
        stopHistoricalUpdateTimer();

        historicalUpdateTimer = new Timer("HistoricalPriceUpdateTimer");
        long interval = HISTORICAL_PRICES_INTERVAL.getIntervalMillisec();
        historicalUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ListAdapter adapter = InstrumentsListActivity.this.getListAdapter();
                final ApiMarketDTO[] markets = InstrumentsListActivity.this.markets;
                if (markets == null || adapter == null)
                    return;

                if (adapter instanceof MarketChartsListAdapter) {
                    int[] marketIds = new int[markets.length];
                    for (int index = 0; index < markets.length; index++) {
                        marketIds[index] = markets[index].getMarketId();
                    }
                    MarketChartsListAdapter mcla = (MarketChartsListAdapter) adapter;
                    mcla.renewMarketList(marketIds,
                            InstrumentsListActivity.this.HISTORICAL_PRICES_INTERVAL,
                            "MID",
                            InstrumentsListActivity.this);
                }
            }
        }, interval, interval);
    }

    /**
     * Cancel followed by purge drops any queued task; after the field is nulled, further calls do
     * nothing.
     */
    protected void stopHistoricalUpdateTimer() {
        if (historicalUpdateTimer != null) {
            historicalUpdateTimer.cancel();
            historicalUpdateTimer.purge();
            historicalUpdateTimer = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The array is stored as is, possibly null.
        outState.putSerializable(STATE_KEY_MARKETS, markets);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The value is cast to Object[] and copied element by element into a fresh ApiMarketDTO
        // array.
        Serializable markets = savedInstanceState.getSerializable(STATE_KEY_MARKETS);
        if (markets != null) {
            Object[] data = (Object[]) markets;
            this.markets = new ApiMarketDTO[data.length];
            for (int index = 0; index < data.length; index++) {
                this.markets[index] = (ApiMarketDTO) data[index];
            }
        }
    }

    /**
     * Skips a missing or empty list; otherwise asks the controller singleton for cached prices for
     * every stored market id.
     */
    protected void updateMarketsFromStreamingCache() {
        if (markets != null && markets.length > 0) {
            int[] marketIds = new int[markets.length];
            for (int index = 0; index < markets.length; index++) {
                marketIds[index] = markets[index].getMarketId();
            }
            Controller.getInstance().requestMarketStreamingCache(this, marketIds);
        }
    }
}
