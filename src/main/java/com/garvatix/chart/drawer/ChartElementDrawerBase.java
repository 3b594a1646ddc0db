/*
 * Base for drawers of price bars; these draw immediately in drawElement, so flush has nothing to
 * do.
 */
package com.garvatix.chart.drawer;

import com.garvatix.chart.MarketDetail;

public abstract class ChartElementDrawerBase extends ElementDrawerBase<MarketDetail> {
	@Override
	public abstract void drawElement(float left, MarketDetail e);

	@Override
	public abstract void drawCurrentPrice(float currentPrice);

	@Override
	public void flush() {
	}
}
