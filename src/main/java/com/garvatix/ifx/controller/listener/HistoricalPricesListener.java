/*
 * Receives historical prices in one of two forms: a ready list of values, or raw price bars with
 * an optional open bar plus the market id, interval and chart they belong to.
 */
package com.garvatix.ifx.controller.listener;

import android.support.annotation.Nullable;

import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.controller.HistoricalPriceValue;

import java.util.List;

public interface HistoricalPricesListener extends BaseListener {

	public void updateHistoricalPrices(List<HistoricalPriceValue> mHistoricalPriceValues);

	public void updateHistoricalPrices(PriceBarDTO[] mPriceBarDTOs, @Nullable PriceBarDTO openPriceBarDTO,int marketId, PriceBarsInterval priceBarsInterval, String chart);
}
