/*
 * Draws each bar as a candlestick: a rounded body between open and close, plus a wick from low to
 * high through its centre, coloured the same way as in BarDrawer.
 */
package com.garvatix.chart.drawer;

import android.graphics.RectF;

import com.garvatix.chart.MarketDetail;

public class CandleStickDrawer extends  BarDrawer {
	private float candleOvalRadius = 1;


	@Override
	public void drawElement(float left, MarketDetail e) {
		float right = left + elementWidth;
		
		
		if (e.getIsEmptyCandle())
			return;

		float top;
		float bottom;
		
		// top holds the higher price. getY maps higher prices to smaller y, so top stays above
		// bottom on screen. An open equal to the close gives a zero-height body, which
		// drawRoundRect draws as a line.
		if (e.getOpen() == e.getClose()) {
			mainPaint.setColor(elementNeutralColor);
			top = e.getClose();
			bottom = top;
		} else if (e.getOpen() < e.getClose()) {
			mainPaint.setColor(elementPositiveColor);
			top = e.getClose();
			bottom = e.getOpen();
		} else {
			mainPaint.setColor(elementNegativeColor);
			top = e.getOpen();
			bottom = e.getClose();
		}
		
		drawRoundRect(new RectF(left, top, right , bottom), candleOvalRadius, candleOvalRadius, mainPaint);
		
		float centerX = left + elementWidth / 2;
		
		drawLine(centerX, e.getLow(), centerX, e.getHigh(), mainPaint);

	}
	
	public void setCandleOvalRadius(float candleOvalRadius) {
		this.candleOvalRadius = candleOvalRadius;
	}


}
