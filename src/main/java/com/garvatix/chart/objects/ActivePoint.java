/*
 * Chart point with an index and a square hit area of plus or minus precision pixels; a point built
 * without coordinates is NaN and never reports a hit.
 */
package com.garvatix.chart.objects;

import android.graphics.PointF;

public class ActivePoint extends PointF {

	public static final int DEFAULT_POINT_PRECISION = 15;
	private int index = -1;
	private int precision = DEFAULT_POINT_PRECISION;

	public ActivePoint() {
		super(Float.NaN, Float.NaN);
	}

	public ActivePoint(float x, float y, int index) {
		super(x, y);
		this.index = index;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * The range is half-open: a point at (100, 50) with precision 15 is hit at x 85 but not at x
	 * 115.
	 */
	public boolean isActive(float x, float y) {
		return !(Float.isNaN(this.x)) && !(Float.isNaN(this.y))
				&& x >= this.x - precision && x < this.x + precision
				&& y >= this.y - precision && y < this.y + precision;
	}
}
