/*
 * Lazy-list variant of the market list screen: with the alternative view preference on, it uses a
 * lazily loading adapter, and its list update skips the historical-price renewal that the parent
 * performs. It falls back to the parent's logic whenever the charts adapter is active. An
 * unchanged list only resubscribes to the adapter's active markets. A changed or forced list
 * clears the adapter, drops all subscriptions and queued requests, and refills the rows from the
 * new markets.
 */
package com.garvatix.ifx.activity;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.adapter.MarketChartsListAdapter;
import com.garvatix.ifx.adapter.MarketLazyListAdapter;
import com.garvatix.ifx.adapter.MarketListAdapter;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

import java.util.ArrayList;
import java.util.List;

public abstract class InstrumentsLazyListActivity extends
        InstrumentsListActivity {

    @Override
    public void updateMarketsList(ApiMarketDTO[] markets, boolean forceUpdate) {
        MarketListAdapter adapter = (MarketListAdapter) getListAdapter();
        // Chart rows need the parent's historical price renewal, so that whole path is delegated.
        if (adapter instanceof MarketChartsListAdapter) {
            super.updateMarketsList(markets, forceUpdate);
            return;
        }
        this.markets = markets;
        setLoadingIndicatorVisible(false);
        // The cast below relies on any non-charts adapter here being the MarketLazyListAdapter
        // that chooseListAdapter returns; only its currently active markets are streamed, not the
        // full list.
        if (forceUpdate == false && adapter.isListsEqual(markets)) {
            getController()
                    .streamMarket(
                            ((MarketLazyListAdapter) adapter).getActiveMarkets(),
                            true);
            return;
        }

        adapter.clear();

        getController().unsubscribeFromAllMarkets();

        getController().clearRequestQueue();
        // A null list stops after clearing and unsubscribing, which leaves the screen with no
        // rows.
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
    }

    @Override
    protected ListAdapter chooseListAdapter() {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        boolean alternativeMarketView = sharedPrefs.getBoolean(
                "preference_alternative_markets_view",
                Controller.defaultAlternativeMarketsView);
        if (alternativeMarketView) {
            return new MarketLazyListAdapter(this, TRADE_ORIGIN);
        } else {
            return new MarketChartsListAdapter(this,
                    R.layout.section_market_list_row);
        }
    }

}
