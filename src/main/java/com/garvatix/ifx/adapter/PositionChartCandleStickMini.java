/*
 * Mini candlestick chart that also records which market id it was created for, so streamed prices
 * can be matched to it.
 */
package com.garvatix.ifx.adapter;

import android.content.Context;

import com.garvatix.chart.ChartCandleStickMini;

class PositionChartCandleStickMini extends ChartCandleStickMini {
	private int marketId;

	public PositionChartCandleStickMini(Context context, float lineWidth, int chartType) {
		super(context, lineWidth, chartType);
	}

	public int getMarketId() {
		return marketId;
	}

	public void setMarketId(int marketId) {
		this.marketId = marketId;
	}
}
