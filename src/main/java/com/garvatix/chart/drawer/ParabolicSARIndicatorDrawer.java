/*
 * Pairs two dot drawers under the fixed keys UP_TREND and DOWN_TREND, coloured green and red.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

public class ParabolicSARIndicatorDrawer extends CompositeIndicatorElementDrawerBase {
	
	public static final int UP_TREND = 0;
	public static final int DOWN_TREND = 1;

	public ParabolicSARIndicatorDrawer() {
		super();
		add(UP_TREND, new DotDrawer());
		get(UP_TREND).setStrokeColor(Color.GREEN);
		add(DOWN_TREND, new DotDrawer());
		get(DOWN_TREND).setStrokeColor(Color.RED);
	}
	
	/**
	 * Ignores colour requests so that the per-trend colours set in the constructor remain.
	 */
	@Override
	public void setStrokeColor(int color) {
		/** Override to do nothing */
	}
}
