/*
 * Keeps child drawers by integer key and broadcasts calls to all of them. The LinkedHashMap makes
 * every broadcast, including flush, visit drawers in the order their keys were first added.
 * Replacing a drawer under an existing key keeps that key's position. When add replaces a drawer,
 * the holder recycles the old one.
 */
package com.garvatix.chart.drawer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DrawersHolder implements Iterable<ElementDrawerBase>  {

	private final Map<Integer, ElementDrawerBase> drawers;

	@SuppressWarnings("unchecked")
	public DrawersHolder() {
		drawers = new LinkedHashMap<Integer, ElementDrawerBase>();
	}
	
	/**
	 * Recycling resets the previous drawer's scale and releases its canvas before it is dropped.
	 * Adding the same drawer again under its own key recycles it too, and then stores it again.
	 */
	public void add(@SuppressWarnings("rawtypes") int key, ElementDrawerBase<?> drawer) {
		@SuppressWarnings("rawtypes")
		ElementDrawerBase d = drawers.get(key);
		if (d != null) {
			d.recycle();
		}
		
		drawers.put(key, drawer);
	}
	

	@SuppressWarnings({ "unchecked" })
	public ElementDrawerBase get(int key) {
		return drawers.get(key);
	}
	
	public void reset() {
		Collection<ElementDrawerBase> drawersSet = drawers.values();
		for (ElementDrawerBase drawer : drawersSet) {
			drawer.reset();
		}
	}
	
	/**
	 * Drawers stay in the map after recycling; only their state is cleared.
	 */
	public void recycle() {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.recycle();
		}
	}
	
	
	public void setCurrentPricePaint(Paint currentPricePaint) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setCurrentPricePaint(currentPricePaint);
		}
	}
	
	public void setCanvas(Canvas canvas) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setCanvas(canvas);
		}
	}
	
	public void flush() {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.flush();
		}
	}
	
	public void setElementPadding(float padding) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setElementPadding(padding);
		}
	}
	public void setElementWidth(float elementWidth) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setElementWidth(elementWidth);
		}
	}
	
	public void setStrokeWidth(float width) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setStrokeWidth(width);
		}
	}
	
	public void setStrokeColor(int color) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setStrokeColor(color);
		}
	}
	
	public void setMinPrice(float minPrice) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setMinPrice(minPrice);
		}		
	}
	
	public void setScale(float scale) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setScale(scale);
		}
	}


	@Override
	public Iterator<ElementDrawerBase> iterator() {
		return drawers.values().iterator();
	}


	/**
	 * Forwards to setCurrentPriceStrokeColor on each drawer.
	 */
	public void setCurrenctPriceStrokeColor(int color) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setCurrentPriceStrokeColor(color);
		}		
	}


	public void setBounds(RectF bounds) {
		for (ElementDrawerBase drawer : drawers.values()) {
			drawer.setBounds(bounds);
		}
	}
	
}
