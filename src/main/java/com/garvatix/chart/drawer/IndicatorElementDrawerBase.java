/*
 * Base for indicator drawers fed Float values, where current-price drawing and flush do nothing
 * unless a subclass overrides them.
 */
package com.garvatix.chart.drawer;

public abstract class IndicatorElementDrawerBase extends ElementDrawerBase<Float> {

	@Override
	public abstract void drawElement(float indexOffset, Float data);

	@Override
	public void drawCurrentPrice(float priceRightEdge) {
	}
	
	@Override
	public void flush() {}
}
