/*
 * Draws a histogram as vertical bars that rise from the chart's vertical middle, one per element,
 * using the inherited line path, and can shade the background behind them. drawElement adds each
 * bar and follows runs of consecutive positive values in positiveRect; when a non-positive value
 * ends a run, that run is appended to positiveRects. flush paints the whole area in the negative
 * colour, closes any run still open at the right edge, paints the positive runs over it, and then
 * draws a centre baseline and the bars. Call reset between passes, because positive, positiveRect
 * and both paths keep their state from one call to the next.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class HistogramIndicatorDrawer extends LineIndicatorDrawer {
	protected final Path positiveRects = new Path();
	protected final Paint rectsPaint = new Paint();
	
	protected int negativeColor = Color.argb(0xff, 0x46, 0, 0);
	protected int positiveColor = Color.argb(0xff, 0, 0x45, 0);
	
	protected boolean positive = false;
	protected boolean fill = true;
	protected float strokeWidth = 1;
	protected RectF positiveRect = new RectF();
	private float histogramOffsetY = 0f;

	@Override
	public void drawElement(float indexOffset, Float price) {
		// Each bar sits in the horizontal centre of its element slot.
		float offset = indexOffset + elementWidth / 2;

		linePath.moveTo(offset, bounds.top + chartHeight / 2);
		
		// The tip lies above the middle by the scaled distance from minPrice, then shifts by
		// histogramOffsetY. For example, with top 0, chartHeight 100, minPrice 0, scaleY 2 and
		// price 5, the bar runs from y 50 to y 40.
		linePath.lineTo(offset, bounds.top + chartHeight / 2 - getY(price) + histogramOffsetY);

		if(!fill) return;
		
		if(price>0){
			// While values stay positive, the run's right edge moves to this element's right end
			// plus half the padding.
			positiveRect.right = elementWidth + indexOffset + elementPadding/2;
			if(!positive){
				// The left edge is set only when a run starts, and it is clamped so it never goes
				// below 0.
				positiveRect.left = ((indexOffset - elementPadding/2 < 0) ? 0: indexOffset - elementPadding/2);
			}
			
			positive = true;
		} else {
			if(positive){
				// The first non-positive value after a run stores that run as a finished band.
				addRect(positiveRect);
			}
			positive = false;
		
		}
	}
	
	@Override
	public void flush() {
		if(canvas == null) throw new IllegalStateException("canvas is null");

		// The fill goes first so that the baseline and bars are drawn over it.
		if(fill) flushFill();
		
		mainPaint.setStrokeWidth(strokeWidth);
		canvas.drawLine(bounds.left, bounds.centerY(), bounds.right, bounds.centerY(), mainPaint);
		
		// Bars are stroked at half the element width, so they look like columns instead of thin
		// lines.
		mainPaint.setStrokeWidth(elementWidth/2);
		canvas.drawPath(linePath, mainPaint);
	}

	protected void flushFill() {
		rectsPaint.setColor(negativeColor);
		canvas.drawRect(0, bounds.top, bounds.right, bounds.bottom, rectsPaint);
		
		if(positive) {
			// A run still open after the last element extends to the right edge of the bounds.
			positiveRect.right = bounds.right;
			addRect(positiveRect);
		}
		
		rectsPaint.setColor(positiveColor);
		canvas.drawPath(positiveRects, rectsPaint);
	}
	
	protected void addRect(RectF rect) {
		// Stretches the band to the full height of the bounds before it is added to the path.
		positiveRect.top = bounds.top;
		positiveRect.bottom = bounds.bottom;
		positiveRects.addRoundRect(positiveRect, 0, 0, Path.Direction.CW);
	}
	
	@Override
	public void reset() {
		super.reset();
		linePath.reset();
		positiveRects.reset();
		empty = true;
		positive = false;
		// A fresh rectangle means no edge of an earlier run can leak into the next pass.
		positiveRect = new RectF();
	}
	
	@Override
	public void setStrokeWidth(float width) {
		rectsPaint.setStrokeWidth(width);
		strokeWidth = width;
	}
	
	public void setHistogramFilling(boolean fill) {
		this.fill = fill;
	}
	
	public void setHistogramFillingNegativeColor(int color) {
		this.negativeColor = color;
	}
	
	public void setHistogramFillingPositiveColor(int color) {
		this.positiveColor  = color;
	}
	
	@Override
	protected float getY(float value) {
		return (value - minPrice) * this.scaleY;
	}

	public void setHistogramOffsetY(float histogramOffsetY) {
		this.histogramOffsetY = histogramOffsetY;
	}

}
