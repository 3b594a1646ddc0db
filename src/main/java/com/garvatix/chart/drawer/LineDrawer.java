/*
 * Joins the close prices of successive MarketDetail elements into one stroked path, which is drawn
 * when flush runs. lastDetail marks whether a point already exists, and lastPointX remembers where
 * the path ends so drawCurrentPrice can extend it.
 */
package com.garvatix.chart.drawer;

import android.graphics.Paint;
import android.graphics.Path;

import com.garvatix.chart.MarketDetail;

public class LineDrawer extends ChartElementDrawerBase {
	protected final Path linePath;
	
	protected MarketDetail lastDetail;
	protected float lastPointX;
	
	public LineDrawer() {
		mainPaint.setStyle(Paint.Style.STROKE);
		linePath = new Path();
	}
	
	@Override
	public void drawElement(float indexOffset, MarketDetail data) {
		if(canvas == null) throw new IllegalStateException("canvas is null");
		
		float currentIndex = indexOffset + elementWidth / 2;
		
		final Path path = linePath;
		// Only the first element since reset starts the path with moveTo. Every later element
		// connects to the previous one.
		if(lastDetail == null) {
			path.moveTo(currentIndex, getY(data.getClose()));
		} else {
			path.lineTo(currentIndex, getY(data.getClose()));
		}

		lastDetail  = data;
		lastPointX = currentIndex;
	}
	
	@Override
	public void drawCurrentPrice(float currentPriceY) {
		// Nothing is drawn before any element exists, or when the current price y is zero,
		// negative or NaN.
		if((lastDetail==null)||!(currentPriceY>0))return;
		// Links the last plotted point to the canvas's right edge.
		drawLine(lastPointX, lastDetail.getClose(), canvas.getWidth(), currentPriceY, mainPaint);
	}

	@Override
	public void reset() {
		super.reset();
		lastDetail = null;
		linePath.reset();
		lastPointX = 0;
	}
	
	@Override
	public void flush() {
		if(canvas == null) throw new IllegalStateException("canvas is null");
		
		canvas.drawPath(linePath, mainPaint);
	}
}
