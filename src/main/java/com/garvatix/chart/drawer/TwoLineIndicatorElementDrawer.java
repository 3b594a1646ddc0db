/*
 * Combines a histogram and two lines under the keys HISTOGRAM, LINE_1 and LINE_2, with white,
 * green and red strokes by default. Each setter forwards to one sub-drawer. The histogram-specific
 * setters cast that entry to HistogramIndicatorDrawer, so putting another type under HISTOGRAM
 * would make them throw ClassCastException.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

public class TwoLineIndicatorElementDrawer extends CompositeIndicatorElementDrawerBase {
	
	public static final int HISTOGRAM = 0;
	public static final int LINE_1 = 1;
	public static final int LINE_2 = 2;

	public TwoLineIndicatorElementDrawer() {
		super();
		add(HISTOGRAM, new HistogramIndicatorDrawer());
		add(LINE_1, new LineIndicatorDrawer());
		add(LINE_2, new LineIndicatorDrawer());
		
		get(LINE_1).setStrokeColor(Color.GREEN);
		get(LINE_2).setStrokeColor(Color.RED);
		get(HISTOGRAM).setStrokeColor(Color.WHITE);
	}
	
	public void fillHistogram(boolean fill) {
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFilling(fill);
	}
	
	public void setHistogramColor(int color) {
		get(HISTOGRAM).setStrokeColor(color);
	}
	/**
	 * Despite the name, this sets the stroke colour of LINE_1 and not the histogram fill; the fill
	 * colours go through setFillPositiveColor and setFillNegativeColor.
	 */
	public void setPositiveColor(int color) {
		get(LINE_1).setStrokeColor(color);
	}
	public void setNegativeColor(int color) {
		get(LINE_2).setStrokeColor(color);
	}
	
	public void setHistogramOffsetY(float histogramOffsetY){
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramOffsetY(histogramOffsetY);
	}
	public void setFillPositiveColor(int color){
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFillingPositiveColor(color);
	}
	public void setFillNegativeColor(int color){
		((HistogramIndicatorDrawer)get(HISTOGRAM)).setHistogramFillingNegativeColor(color);
	}
	
	/**
	 * Ignored so that each sub-drawer keeps its own stroke colour.
	 */
	@Override
	public void setStrokeColor(int color) {
		/** Override to do nothing */
	}
}
