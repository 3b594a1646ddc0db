/*
 * Shows a list of markets in a MarketAdapter and keeps it filled from the shared Controller. A new
 * markets array is stored with its ids in the same order. The adapter either keeps its rows or is
 * rebuilt and asks the controller for market information. When that information arrives, the rows
 * are updated and streaming prices are requested for the adapter's ids, which then come back
 * through the marketUpdated callbacks. Listeners are added in onResume and removed in onPause.
 * Only the markets array is kept across instance state, and the ids are rebuilt from it.
 */
package com.garvatix.ifx.activity;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.activity.helper.ActivityHelper;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.base.BaseMarketAdapter;
import com.garvatix.ifx.adapter.ChangeField;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;
import com.garvatix.ifx.controller.listener.LookupListener;
import com.garvatix.ifx.controller.listener.MarketInformationListener;
import com.garvatix.ifx.controller.listener.MarketStreamingListener;
import com.garvatix.ifx.controller.listener.MarketsListListener;
import com.garvatix.ifx.util.Common;

import java.util.Arrays;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public abstract class InstrumentsRecyclerActivity<DataType extends ApiMarketInformationDTO, AdapterType extends MarketAdapter>
        extends ThemeLanguageAwareRecyclerActivity<DataType, AdapterType> implements MarketsListListener,
        MarketStreamingListener, BaseMarketAdapter.OnChangeFieldChangedListener, MarketInformationListener,
        BaseMarketAdapter.OnSpreadButtonClickListener<DataType>, LookupListener {
    // Bundle key under which onSaveInstanceState stores the markets array and
    // onRestoreInstanceState reads it back.
    private static final String STATE_KEY_MARKETS = "markets";
    private ApiMarketDTO[] mMarkets;
    // Ids of mMarkets in the same order, rebuilt by collectMarketIds whenever mMarkets is set to a
    // non-null array.
    private int[] mMarketIds;
    private TextView changeColumnHeader;

    @Override
    public void tradingAccountSwitched(String newTradingAccount) {
        super.tradingAccountSwitched(newTradingAccount);
        // In multiple-account mode the market list follows the trading account, so only that
        // switch reloads it.
        if (getController().isMultipleAccount()) {
            reloadMarkets();
        }
    }

    @Override
    public void clientAccountSwitched(String newClientAccount) {
        super.clientAccountSwitched(newClientAccount);
        // With a single account, a client account switch is the one that reloads the list.
        if (!getController().isMultipleAccount()) {
            reloadMarkets();
        }
    }

    // Forcing the reload makes updateMarketsList rebuild the adapter from the stored mMarkets and
    // request market information again, even when the ids are unchanged.
    protected void reloadMarkets() {
        setLoadingIndicatorVisible(true);
        ((MarketAdapter)getListAdapter()).clear();
        updateMarketsList(mMarkets, true);
    }

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets) {
        updateMarketsList(markets, false);
    }

    // With forceReload false and a non-null market list, an id list equal to the adapter's in the same order keeps existing
    // rows and only restarts streaming. Any difference in ids or order rebuilds the list.
    // Arrays.equals treats two null arrays as equal. With no adapter yet, the markets are only
    // stored, for applyListMode to pick up.
    public void updateMarketsList(ApiMarketDTO[] markets, boolean forceReload) {
        mMarkets = markets;
        collectMarketIds(mMarkets);
        MarketAdapter adapter = (MarketAdapter) getListAdapter();
        if (adapter != null) {
            if (forceReload || adapter == null || mMarkets == null || !Arrays.equals(getMarketIds(), adapter.getMarketIds())) {
                // no existing markets, exisiting markets changed
                adapter.clear();
                // Streaming subscriptions and queued requests for the old rows are dropped before
                // the new ids are requested.
                getController().unsubscribeFromAllMarkets();
                getController().clearRequestQueue();
                if (mMarkets != null) {
                	adapter.clearMarketIds();
                	// The ids must be on the adapter before the next call, because the information
                	// request reads them back from the adapter.
                	adapter.setMarketIds(mMarketIds);
                    getController().requestMarketInformation(adapter.getMarketIds());
                }
            } else {
                // existing markets data remains the same
                getController().streamMarket(getMarketIds(), true);
            }
        }
        // Reached on every path, including when no adapter exists yet.
        setLoadingIndicatorVisible(false);
    }

    @Override
    public void updateMarketInformation(ApiMarketInformationDTO[] markets) {
        // The adapter's ids, not mMarkets, decide which markets are asked for streaming, so prices
        // follow the rows that are now shown.
        super.updateMarketInformation(markets);
        ((MarketAdapter) getListAdapter()).updateMarkets(markets);
        // request streaming for updated market information
        Controller.getInstance().requestMarketStreamingCache(this, ((MarketAdapter) getListAdapter()).getMarketIds());
    }

    @Override
    public void marketUpdated(StreamingPriceDTO price) {
        ((MarketAdapter) getListAdapter()).updatePrice(price);
    }

    @Override
    public void marketUpdated(List<StreamingPriceDTO> priceList) {
        ((MarketAdapter) getListAdapter()).updatePrices(priceList);
    }

    @Override
    protected void buildLayout(Bundle savedInstanceState) {
        super.buildLayout(savedInstanceState);
        View changeContainer = findViewById(R.id.changeContainer);
        // Layouts without a change column skip this, and changeColumnHeader then stays null, so
        // onChangeColumnChanged does nothing.
        if (changeContainer != null) {
            changeColumnHeader = (TextView) findViewById(R.id.changeColumnHeader);
            changeContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MarketAdapter) getListAdapter()).nextChangeField();
                }
            });
        }
        // Runs after changeColumnHeader is found, because showTableHeader sets the header text
        // from the new adapter.
        applyListMode();
    }

    protected void applyListMode() {
        // A new adapter is built on every call, and its ids may still be null if no markets have
        // arrived.
        MarketAdapter adapter = createAdapter();
        adapter.setOnChangeFieldChangeListener(this);
        adapter.setMarketIds(getMarketIds());
        setListAdapter((AdapterType) adapter);
        showTableHeader();
    }

    public MarketAdapter createAdapter() {
        Context context = this;
        // The alternative view is read from default shared preferences, falling back to the
        // controller's default. The adapter's third argument is its opposite.
        boolean alternativeView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
        MarketAdapter adapter = new MarketAdapter(this, getMarketIds(), !alternativeView);
        return adapter;
    }

    protected void showTableHeader() {
        View header = findViewById(R.id.TableHeaderContainer);
        if (header == null) return;
        Context context = this;
        boolean alternativeView = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("preference_alternative_markets_view", Controller.defaultAlternativeMarketsView);
        // The table header is shown only in the alternative view, using the same preference and
        // default as createAdapter.
        if (alternativeView) {
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
        // Needs the adapter to be set already, so applyListMode calls this after setListAdapter.
        onChangeColumnChanged(((MarketAdapter) getListAdapter()).getCurrentChangeField());
    }

    @Override
    protected void onResume() {
        // Listeners are added before super.onResume and removed in onPause, so callbacks reach
        // only a resumed activity.
        getController().addMarketsListListener(this);
        getController().addMarketStreamingListener(this);
        getController().addMarketInformationListener(this);
        super.onResume();
        // The spinner stays up until a markets array has been received or restored.
        setLoadingIndicatorVisible(mMarkets == null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        getController().removeMarketsListListener(this);
        getController().removeMarketInformationListener(this);
        getController().removeMarketStreamingListener(this);
    }

    @Override
    public void onItemClick(View view, DataType item, int position) {
        // The detail screen gets the adapter's full id list together with the tapped market's id.
        DetailedViewActivity.intentActivity(this, ((MarketAdapter) getListAdapter()).getMarketIds(), item.getMarketId());
    }

    @Override
    public void onBackPressed() {
        ActivityHelper.onMainScreenBackPressed(this);
    }

    @Override
    public void onSellClick(View buttonView, DataType item, int position, long id, StreamingPriceDTO price) {
        if (item != null) {
            // Sell, buy and the general trade action differ only in the direction string, with
            // null for the general trade. A null item opens nothing.
            Common.requestTradeActivity(this, item, "sell", 0.0, TRADE_ORIGIN, price);
        }
    }

    @Override
    public void onBuyClick(View buttonView, DataType item, int position, long id, StreamingPriceDTO price) {
        if (item != null) {
            Common.requestTradeActivity(this, item, "buy", 0.0, TRADE_ORIGIN, price);
        }
    }

    @Override
    public void onTradeClick(View buttonView, DataType item, int position, long id, StreamingPriceDTO price) {
        if (item != null) {
            Common.requestTradeActivity(this, item, null, 0.0, TRADE_ORIGIN, price);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the markets array is saved; the ids are rebuilt from it on restore.
        outState.putSerializable(STATE_KEY_MARKETS, mMarkets);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mMarkets = (ApiMarketDTO[]) savedInstanceState.getSerializable(STATE_KEY_MARKETS);
        if (mMarkets != null) {
            // A null saved array leaves mMarketIds as it was.
            collectMarketIds(mMarkets);
        }
    }

    // Origin label passed with each trade request. It is protected and not final, so a subclass
    // can replace it.
    protected String TRADE_ORIGIN = "PopularMarkets Activity";

    @Override
    public void onChangeFieldChanged(BaseMarketAdapter adapter, ChangeField field) {
        onChangeColumnChanged(field);
    }

    @Override
    public void currencyLookupReceived(String value) {
        // do nothing
    }

    @Override
    public void instructionStatusReasonLookupReceived(String value) {
        // do nothing
    }

    @Override
    public void orderStatusReasonLookupReceived(String value) {
        // do nothing
    }

    @Override
    public void quantityStatusReasonLookupReceived(String value) {
        // do nothing
    }

    public ApiMarketDTO[] getMarkets() {
        return mMarkets;
    }

    public void setMarkets(ApiMarketDTO[] markets) {
        mMarkets = markets;
        collectMarketIds(mMarkets);
    }

    // Field ids with no matching case leave the header text as it was.
    protected void onChangeColumnChanged(ChangeField field) {
        if (changeColumnHeader == null) return;
        switch (field.id()) {
            case R.id.ChangeField_change: {
                changeColumnHeader.setText(R.string.change);
                break;
            }
            case R.id.ChangeField_change_percent: {
                // The change label gets a percent sign after it. For example, a label of Change
                // becomes Change%.
                changeColumnHeader.setText(String.format("%s%%", getString(R.string.change)));
                break;
            }
            case R.id.ChangeField_spread: {
                changeColumnHeader.setText(R.string.spread);
                break;
            }
            case R.id.ChangeField_high: {
                changeColumnHeader.setText(R.string.high);
                break;
            }
            case R.id.ChangeField_low: {
                changeColumnHeader.setText(R.string.low);
                break;
            }
            case R.id.ChangeField_update: {
                changeColumnHeader.setText(R.string.updated);
                break;
            }
        }
    }

    public void clear() {
        mMarkets = null;
        // An empty array rather than null, so a later id comparison against a null adapter list
        // counts as different.
        mMarketIds = new int[]{};
        if (getListAdapter() != null) {
            ((MarketAdapter) getListAdapter()).clear();
        }
        setLoadingIndicatorVisible(false);
    }

    // A null array is skipped and leaves mMarketIds unchanged. For markets with ids 400 and 401,
    // the result is [400, 401], keeping the order that updateMarketsList compares.
    private void collectMarketIds(ApiMarketDTO[] markets) {
        if (markets != null) {
            int len = markets.length;
            mMarketIds = new int[len];
            for (int i=0;i< len;i++) {
                mMarketIds[i] = markets[i].getMarketId();
            }
        }
    }

    public int[] getMarketIds() {
        return mMarketIds;
    }
}
