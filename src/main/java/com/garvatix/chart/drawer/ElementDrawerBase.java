/*
 * Base for all chart drawers. It holds the price-to-pixel mapping (minPrice, scaleY, bounds and
 * the derived chartHeight), the paints and the canvas. drawLine and drawRoundRect convert prices
 * to y, clamp coordinates into bounds, and then draw. Callers set canvas, bounds, scale and
 * minimum price before drawing; drawing without a canvas throws IllegalStateException. recycle
 * clears the scale and the canvas so the drawer can be reused.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.garvatix.chart.IChartWindow;

public abstract class ElementDrawerBase<T> {
	float minPrice = 0;
	float scaleY = 1;
	float elementPadding = 0; // between elements
	float elementWidth = 0;
	float chartHeight = 0;
	protected IChartWindow parent;
	protected RectF bounds = new RectF(0, 0, 0, 0);

	protected final Paint mainPaint;
	protected Canvas canvas;
	protected Paint currentPricePaint;

	ElementDrawerBase() {
		mainPaint = new Paint();
		mainPaint.setAntiAlias(true);

		// currentPricePaint starts as a plain Paint. setCurrentPricePaint replaces it with the
		// given instance, which the current-price setters then modify.
		currentPricePaint = new Paint();
	}

	public abstract void drawElement(float left, T elements);
	public abstract void drawCurrentPrice(float currentPrice);

	/**
	 * Only scaleY returns to 1; minPrice, bounds and paints are kept.
	 */
	public void reset() {
		scaleY = 1;
	}

	public abstract void flush();
	
	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}
	
	public void recycle() {		
		reset();
		canvas = null;
	}
	
	public void setCurrentPricePaint(Paint currentPricePaint) {
		this.currentPricePaint = currentPricePaint;
	}


	public void setMinPrice(float minPrice) {
		this.minPrice = minPrice;
	}

	public void setScale(float value) {
		scaleY = value;		
	}

	public void setElementPadding(float elementPadding) {
		this.elementPadding = elementPadding;
	}

	public void setElementWidth(float elementWidth) {
		this.elementWidth = elementWidth;
	}

	public void setStrokeWidth(float width) {
		mainPaint.setStrokeWidth(width);
	}

	public void setStrokeColor(int color) {
		mainPaint.setColor(color);
	}

	public void setCurrentPriceStrokeWidth(float width) {
		currentPricePaint.setStrokeWidth(width);
	}

	public void setCurrentPriceStrokeColor(int color) {
		currentPricePaint.setColor(color);
	}


	/**
	 * Only y values pass through getY; x values are already pixels and are only clamped.
	 */
	protected void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
		if (canvas == null) {
			throw new IllegalStateException("canvas is null");
		}
		canvas.drawLine(validateX(startX), validateY(getY(startY)) , validateX(stopX), validateY(getY(stopY)), paint);
	}

	/**
	 * Converts the rect in place from prices to pixels, so each call needs a fresh RectF. top must
	 * hold the higher price for the result to have top above bottom.
	 */
	void drawRoundRect(RectF rectF, float rx, float ry, Paint paint) {
		if (canvas == null) {
			throw new IllegalStateException("canvas is null");
		}
		rectF.top = validateY(getY(rectF.top));
		rectF.bottom = validateY(getY(rectF.bottom));
		
		rectF.right = validateX(rectF.right);
		rectF.left = validateX(rectF.left);

		if ((rectF.bottom - rectF.top) < 1) { // Draw a line if the height is less than 1px
			canvas.drawLine(rectF.left, rectF.bottom, rectF.right, rectF.bottom, paint);
		} else {
			canvas.drawRoundRect(rectF, rx, ry, paint);
		}
	}

	/**
	 * Example: bounds top 100 and bottom 300 give chartHeight 200. With minPrice 50 and scaleY 2,
	 * price 50 maps to 300 and price 150 to 100.
	 */
	protected float getY(float val) {
		// map a price to a Y coordinate inside the bounds
		return chartHeight - (val - minPrice) * scaleY + bounds.top;
	}

	public void setParentWindow(IChartWindow parent) {
		this.parent = parent;
	}

	/**
	 * chartHeight follows the bounds, so setChartHeight takes effect only if it is called after
	 * setBounds.
	 */
	public void setBounds(RectF bounds) {
		this.bounds = bounds;
		chartHeight = Math.abs(bounds.bottom - bounds.top);
	}
	
	public void setChartHeight(float chartHeight) {
		this.chartHeight = chartHeight;
	}
	
	
	/**
	 * Clamps x into [bounds.left, bounds.right]. For example, with left 0 and right 200, -5
	 * becomes 0 and 250 becomes 200.
	 */
	private float validateX(float x) {
		if (bounds.left <= x && bounds.right >= x) {
			return x;
		}
		if (bounds.left > x) {
			return bounds.left;
		}
		return bounds.right;
	}
	
	
	/**
	 * Same clamp for y between top and bottom; a line reaching past the chart is cut at the edge
	 * rather than skipped.
	 */
	private float validateY(float y) {
		if (bounds.top <= y && bounds.bottom >= y) {
			return y;
		}
		if (bounds.top > y) {
			return bounds.top;
		}
		return bounds.bottom;
	}
}
