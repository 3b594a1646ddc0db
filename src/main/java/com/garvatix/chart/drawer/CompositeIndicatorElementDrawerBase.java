/*
 * Groups several indicator drawers under integer keys and makes them act as one drawer.
 * drawElement receives a map from key to value for one bar and passes each value to the child
 * registered under that key. Every setter updates this drawer's own state and then forwards the
 * same value to all children through DrawersHolder. Settings reach only children already present,
 * so subclass constructors add children before configuring them.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Map;

class CompositeIndicatorElementDrawerBase extends ElementDrawerBase<Map<Integer, Float>> {
	private final DrawersHolder drawers = new DrawersHolder();

	@Override
	public void drawCurrentPrice(float currentPrice) {

	}

	@Override
	public void drawElement(float left, Map<Integer, Float> elements) {
		// A null map is rejected. Keys with no registered child are ignored, so an indicator may
		// supply values this drawer does not show.
		if (elements == null) {
			throw new NullPointerException("elements can't be null");
		}
		for (Map.Entry<Integer, Float> entry : elements.entrySet()) {
			// The cast holds because add only accepts IndicatorElementDrawerBase children.
			IndicatorElementDrawerBase drawer = (IndicatorElementDrawerBase) drawers.get(entry.getKey());
			if (drawer != null) {
				drawer.drawElement(left, entry.getValue());
			}
		}
	}

	@Override
	public void flush() {
		drawers.flush();
	}

	@Override
	public void setCanvas(Canvas canvas) {
		super.setCanvas(canvas);
		drawers.setCanvas(canvas);
	}

	@Override
	public void recycle() {
		drawers.recycle();
		super.recycle();
	}

	@Override
	public void setCurrentPricePaint(Paint currentPricePaint) {
		super.setCurrentPricePaint(currentPricePaint);
		drawers.setCurrentPricePaint(currentPricePaint);
	}

	@Override
	public void setMinPrice(float minPrice) {
		super.setMinPrice(minPrice);
		drawers.setMinPrice(minPrice);
	}

	@Override
	public void setScale(float value) {
		super.setScale(value);
		drawers.setScale(value);
	}

	@Override
	public void setElementPadding(float padding) {

		super.setElementPadding(padding);
		drawers.setElementPadding(padding);
	}

	@Override
	public void setElementWidth(float elementWidth) {
		super.setElementWidth(elementWidth);
		drawers.setElementWidth(elementWidth);
	}

	@Override
	public void setStrokeWidth(float width) {
		super.setStrokeWidth(width);
		drawers.setStrokeWidth(width);
	}

	@Override
	public void setStrokeColor(int color) {
		super.setStrokeColor(color);
		drawers.setStrokeColor(color);
	}

	@Override
	public void setCurrentPriceStrokeWidth(float width) {
		super.setStrokeWidth(width);
		drawers.setStrokeWidth(width);
	}

	@Override
	public void setCurrentPriceStrokeColor(int color) {
		super.setCurrentPriceStrokeColor(color);
		drawers.setCurrenctPriceStrokeColor(color);
	}

	@Override
	public void reset() {
		super.reset();
		drawers.reset();
	}

	IndicatorElementDrawerBase get(int key) {
		return (IndicatorElementDrawerBase) drawers.get(key);
	}

	/**
	 * Adding under an existing key recycles the replaced drawer. The new drawer receives none of
	 * the settings made earlier.
	 */
	void add(int key,  IndicatorElementDrawerBase drawer) {
		drawers.add(key, drawer);
	}
	
	@Override
	public void setBounds(RectF bounds) {
		super.setBounds(bounds);
		drawers.setBounds(bounds);
	}
}
