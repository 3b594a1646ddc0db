/*
 * Highlight region in screen coordinates plus a layout id; the no-argument constructor gives an
 * empty region and layout id -1.
 */
package com.garvatix.ifx.view;

import android.graphics.RectF;

public class InfoOverlayData {
	public int imageAttr;
	public RectF region;
	public int layoutId;

	public InfoOverlayData () {
		region = new RectF ();
		layoutId = -1;
	}
	public InfoOverlayData (RectF region, int layoutId) {
		this.region = region;
		this.layoutId = layoutId;
	}
}
