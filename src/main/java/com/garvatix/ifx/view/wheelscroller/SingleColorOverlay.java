/*
 * Fills a band one item high, centered vertically in this view, with the Scroller current color.
 * The item height comes from BaseWheelOverlay in dp and is scaled by density here. The text center
 * value is not read.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ViewGroup;

@SuppressLint("ViewConstructor")
public class SingleColorOverlay extends BaseWheelOverlay {

	private static final int OVERLAY_ALPHA = 0;

	private final Rect rect = new Rect();
	private final Paint mDrawPaint;
	private final float mScale;

	public SingleColorOverlay(Context context, ViewGroup layout) {
		super(context, layout);

		mDrawPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mScale = context.getResources().getDisplayMetrics().density;

		int rectColor = getCurrentColor();
		mDrawPaint.setColor(rectColor);
		// Applied after setColor, so it replaces whatever alpha the theme color had; at 0 the band
		// is fully transparent.
		mDrawPaint.setAlpha(OVERLAY_ALPHA);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With an item height of 40 dp at density 1.5, the offset is 30 px, so the band is 60 px
		// tall around getHeight() / 2.
		final int offsetY = (int) (getItemHeight() * mScale) / 2;
		final int centerY = getHeight() / 2;
		rect.set(0, centerY - offsetY, getWidth(), centerY + offsetY);
		canvas.drawRect(rect, mDrawPaint);
	}
}
