/*
 * Draws each bar as an open-high-low-close bar: a vertical line from low to high, a tick to the
 * left at the open and a tick to the right at the close. The colour depends on whether the close
 * is above, below or equal to the open. The base class drawLine turns prices into screen
 * coordinates and clamps them.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

import com.garvatix.chart.MarketDetail;

public class BarDrawer extends ChartElementDrawerBase {

	int elementNegativeColor = Color.RED;
	int elementPositiveColor = Color.GREEN;
	int elementNeutralColor = Color.argb(255, 0, 162, 229);

	@Override
	public void drawElement(float left, MarketDetail e) {
		float high = e.getHigh();
		float low = e.getLow();
		float open = e.getOpen();
		float close = e.getClose();

		float centerX = left + elementWidth / 2;
		float right = left + elementWidth;

		// Empty candles are skipped before the paint colour is touched.
		if (e.getIsEmptyCandle())
			return;

		if (e.getOpen() == e.getClose()) {
			mainPaint.setColor(elementNeutralColor);
		} else if (e.getOpen() < e.getClose()) {
			mainPaint.setColor(elementPositiveColor);
		} else {
			mainPaint.setColor(elementNegativeColor);
		}

		// The open tick runs one pixel past centerX so it meets the vertical line.
		drawLine(left, open, centerX + 1, open, mainPaint);
		drawLine(centerX, low,centerX, high, mainPaint);
		drawLine(centerX, close, right, close, mainPaint);
	}


	@Override
	public void drawCurrentPrice(float currentPrice) {
		float width = canvas.getWidth();

		drawLine(0, currentPrice, width , currentPrice, currentPricePaint);
	}

	public void setElementNegativeColor(int elementNegativeColor) {
		this.elementNegativeColor = elementNegativeColor;
	}

	public void setElementPositiveColor(int elementPositiveColor) {
		this.elementPositiveColor = elementPositiveColor;
	}

	public void setElementNeutralColor(int elementNeutralColor) {
		this.elementNeutralColor = elementNeutralColor;
	}

}
