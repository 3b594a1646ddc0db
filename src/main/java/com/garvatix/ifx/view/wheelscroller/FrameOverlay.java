/*
 * Draws a highlight band over the selected row of the scroller layout it covers. The upper half of
 * the band is lighter and the lower half darker, both tinted from the Scroller current color, and
 * a thin black frame outlines the whole band. Item height and text center come from
 * BaseWheelOverlay in dp, as set by the owning control during layout, and are multiplied by
 * density here.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;

public class FrameOverlay extends BaseWheelOverlay {

	private static final int CURRENT_FRAME_COLOR = Color.BLACK;
	private static final int CURRENT_FRAME_WIDTH = 1;

	private final float scale = getContext().getResources().getDisplayMetrics().density;

	private final Paint currentFramePaint;
	private final Paint currentHighPaint;
	private final Paint currentLowPaint;

	public FrameOverlay(Context context, ViewGroup layout) {
		super(context, layout);

		int red = Color.red(getCurrentColor());
		int green = Color.green(getCurrentColor());
		int blue = Color.blue(getCurrentColor());
		// Out of 255, an alpha of 80 for the upper half and 120 for the lower half makes the upper
		// half paler.
		int semiTransparentHigh = Color.argb(80, red, green, blue);
		int semiTransparentLow = Color.argb(120, red, green, blue);

		currentFramePaint = new Paint();
		currentFramePaint.setColor(CURRENT_FRAME_COLOR);
		currentFramePaint.setStyle(Paint.Style.STROKE);
		// A 1 dp stroke turned into pixels.
		currentFramePaint.setStrokeWidth(CURRENT_FRAME_WIDTH * scale);
		currentFramePaint.setAntiAlias(true);

		currentHighPaint = new Paint();
		currentHighPaint.setColor(semiTransparentHigh);

		currentLowPaint = new Paint();
		currentLowPaint.setColor(semiTransparentLow);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int textCenterY = getTextCenterY();
		int itemHeight = getItemHeight();
		int width = getScrollerLayout().getWidth();

		// With a center of 100 dp, an item height of 40 dp and density 2, the upper half spans 160
		// to 200 px, the lower half 200 to 240 px, and the frame 160 to 240 px; the width is the
		// layout's pixel width, unscaled.
		canvas.drawRect(0, (textCenterY - itemHeight / 2) * scale, width,
				textCenterY * scale, currentHighPaint);
		canvas.drawRect(0, textCenterY * scale, width,
				(textCenterY + itemHeight / 2) * scale, currentLowPaint);
		canvas.drawRect(0, (textCenterY - itemHeight / 2) * scale, width,
				(textCenterY + itemHeight / 2) * scale, currentFramePaint);
	}
}
