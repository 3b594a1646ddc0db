/*
 * Creates and caches themed mini candlestick charts keyed by list position, each tagged with a
 * market id. Charts must be requested through the two-argument getChart; the single-argument
 * version and the historical-price update both throw. Streamed prices are pushed to every cached
 * chart whose market id matches the update.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.chart.ChartCandleStickMini;
import com.garvatix.ciapi.core.dto.PriceBarDTO;
import com.garvatix.ifx.R;
import com.garvatix.ifx.bean.PriceBarsInterval;
import com.garvatix.ifx.bean.StreamingPriceDTO;
import com.garvatix.ifx.controller.Controller;

public class PositionsMiniChartHelper extends MiniChartHelper {
	public PositionsMiniChartHelper(Context context, boolean transparentBackground) {
		this(context, Controller.getInstance().getMiniChartType(), transparentBackground);
	}

	public PositionsMiniChartHelper(Context context, int chartType, boolean transpBgd) {
		super(context, chartType, transpBgd);
	}

	/**
	 * The line width is half the display density, so a density of 2.0 gives a width of 1.0. Each
	 * colour falls back to a fixed default when the theme lacks the attribute. Each TypedArray is
	 * recycled right after its reads.
	 */
	public static ChartCandleStickMini createChart(Context context, int chartType, boolean trasparentBackground){
		ChartCandleStickMini mChart = new PositionChartCandleStickMini(context, context.getResources().getDisplayMetrics().density * .5f, chartType);
		final TypedArray bgAttrs = context.obtainStyledAttributes(R.styleable.Background);
		int backgroundColor = bgAttrs.getColor(R.styleable.Background_background_color, Color.BLACK);
		bgAttrs.recycle();
		final TypedArray chartAttrs = context.obtainStyledAttributes(R.styleable.TradeStyledAttrs);
		int chartLineColor = chartAttrs.getColor(R.styleable.TradeStyledAttrs_tradeTextColor, Color.WHITE);
		chartAttrs.recycle();
		mChart.setBackGroundColor(trasparentBackground ? Color.TRANSPARENT : backgroundColor);
		mChart.setLineColor(chartLineColor);
		final TypedArray candleChartAttrs = context.obtainStyledAttributes(R.styleable.CandleChartAttrs);
		mChart.setCandleNegativeColor(candleChartAttrs.getColor(R.styleable.CandleChartAttrs_chart_negative_color, Color.RED));
		mChart.setCandlePositiveColor(candleChartAttrs.getColor(R.styleable.CandleChartAttrs_chart_positive_color, Color.GREEN));
		mChart.setCandleNeutralColor(candleChartAttrs.getColor(R.styleable.CandleChartAttrs_chart_neutral_color, Color.argb(255, 0, 162, 229)));
		candleChartAttrs.recycle();
		return mChart;
	}

	@Override
	public ChartCandleStickMini getChart(int position) {
		throw new IllegalStateException("Please, use extendet version for function");
	}

	/**
	 * A chart is created only when none is cached for the position. The market id is applied only
	 * at creation, so a cached chart keeps its first id even if a different one is passed later.
	 */
	public ChartCandleStickMini getChart(int position, int marketId) {
		if (chartMap.indexOfKey(position) < 0) {
			PositionChartCandleStickMini chart = (PositionChartCandleStickMini) createChart(context, chartType, transparentBackground);
			chart.setMarketId(marketId);
			chartMap.put(position, chart);
		}
		return chartMap.get(position);
	}

	@Override
	public void updateHistoricalPrices(PriceBarDTO[] priceBars, PriceBarDTO partialPriceBar, int marketId, PriceBarsInterval barsInterval) {
		throw new IllegalStateException("");
	}

	/**
	 * Several positions can share a market, so every matching chart gets the price. The cast
	 * requires each cached chart to have been created by createChart.
	 */
	@Override
	public void marketUpdated(StreamingPriceDTO document) {
		for (int i = 0; i < chartMap.size(); i++) {
			PositionChartCandleStickMini chart = (PositionChartCandleStickMini) chartMap.valueAt(i);
			if (chart == null)
				continue;
			if (chart.getMarketId() == document.getMarketId()) {
				chart.setCurrentPrice(document);
			}
		}
	}
}
