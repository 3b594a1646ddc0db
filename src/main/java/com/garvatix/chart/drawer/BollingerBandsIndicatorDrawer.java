/*
 * Draws Bollinger bands as three line drawers keyed MIDDLE, UPPER and LOWER. The white stroke
 * colour is set after adding them, so the composite forwards it to all three.
 */
package com.garvatix.chart.drawer;

import android.graphics.Color;

public class BollingerBandsIndicatorDrawer extends CompositeIndicatorElementDrawerBase {
	public static final int MIDDLE = 0;
	public static final int UPPER = 1;
	public static final int LOWER = 2;

	public BollingerBandsIndicatorDrawer() {
		add(MIDDLE, new LineIndicatorDrawer());
		add(UPPER, new LineIndicatorDrawer());
		add(LOWER, new LineIndicatorDrawer());
		setStrokeColor(Color.WHITE);
	}
}
