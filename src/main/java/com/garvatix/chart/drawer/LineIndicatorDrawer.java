/*
 * Joins Float indicator values into one polyline that is stroked on flush, and subclasses reuse
 * linePath for their own shapes.
 */
package com.garvatix.chart.drawer;

import android.graphics.Paint;
import android.graphics.Path;

public class LineIndicatorDrawer extends IndicatorElementDrawerBase {
	protected final Path linePath;
	protected boolean empty = true;
	
	public LineIndicatorDrawer() {
		mainPaint.setStyle(Paint.Style.STROKE);
		linePath = new Path();
	}
	
	@Override
	public void drawElement(float indexOffset, Float data) {
		float offset = indexOffset + elementWidth / 2;
		
		// empty decides whether this point opens the path; reset sets it back so the next pass
		// starts fresh instead of joining the old line.
		if(empty) {
			linePath.moveTo(offset, getY(data));
			empty = false;
		} else {
			linePath.lineTo(offset, getY(data));
		}
	}
	
	@Override
	public void flush() {
		if(canvas == null) throw new IllegalStateException("canvas is null");
		
		canvas.drawPath(linePath, mainPaint);
	}
	
	@Override
	public void reset() {
		super.reset();
		linePath.reset();
		empty = true;
	}
}
