/*
 * Chart delegate for market rows that also applies the themed list selector as each new row's
 * container background.
 */
package com.garvatix.ifx.activity.recycle.delegates;

import android.content.Context;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.activity.recycle.MarketAdapter;
import com.garvatix.ifx.activity.recycle.holders.MarketChartsHolderRestyled;

public class MarketChartDelegate extends ChartDelegate<ApiMarketInformationDTO, MarketChartsHolderRestyled, MarketAdapter> {
    public MarketChartDelegate(Context context, MarketAdapter adapter) {
        super(context, adapter);
    }

    @Override
    public void onHolderCreate(MarketChartsHolderRestyled holder, int position) {
        super.onHolderCreate(holder, position);
        // Runs after the chain's creation hooks. When the theme has no selector the value is 0,
        // which removes the background.
        holder.Container.setBackgroundResource(getBackgroundResource());
    }
}
