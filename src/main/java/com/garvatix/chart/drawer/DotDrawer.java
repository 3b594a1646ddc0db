/*
 * Draws an indicator as separate dots. drawElement only records the bar's centre x and the raw
 * price. flush converts each price to y and paints all recorded points with a red, square-capped
 * stroke. Points accumulate across flushes until reset clears them.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class DotDrawer extends IndicatorElementDrawerBase {

	protected final List<PointF> points; 
	public DotDrawer() {
		super();

		mainPaint.setStyle(Paint.Style.STROKE);
		mainPaint.setColor(Color.RED);
		mainPaint.setStrokeWidth(1);
		mainPaint.setStrokeCap(Paint.Cap.SQUARE);
		mainPaint.setAntiAlias(true);
		points = new ArrayList<PointF>();
	}


	@Override
	public void drawElement(float left, Float element) {

	float centerX = left + elementWidth / 2;
		
	points.add(new PointF(centerX, element));
		
	}


	@Override
	public void reset() {
		super.reset();
		points.clear();
	}


	@Override
	public void flush() {
		if (canvas == null) {
			throw new IllegalStateException("canvas is null");
		}
		
		for (PointF point : points) {
			float y = getY(point.y);
			canvas.drawPoint(point.x, y, mainPaint);
		}
		
	}


	@Override
	public void setStrokeWidth(float width) {
		// Dots are drawn at double the given width; for example, 1.5 becomes 3.
		super.setStrokeWidth(width * 2);
	}

}
