/*
 * Draws a translucent filled rectangle over a region of the screen. A reload flag, set at
 * construction, on refresh and on every measure, makes the next onDraw call the listener first.
 * The listener can respond by calling hightLightHelpArea, which converts the screen-space region
 * into this view's coordinates and invalidates. clear drops the rectangle without asking for new
 * info.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.garvatix.ifx.R;

public class InfoOverlayView extends View {
	protected static final int LINE_WIDTH = 4;
	protected float density = 1.0F;
	private RectF info;
	private HelpInfoNeedUpdateListener needUpdateListener;
	/**
	 * When true, the next onDraw notifies the listener before drawing.
	 */
	private boolean needReloadInfos;
	final Paint infoItemPaint;

	protected void notifyHelpInfoNeedUpdate (){
		if(needUpdateListener != null) {
			needUpdateListener.onHelpInfoNeedUpdate (this);
		}
	}

	public void setInfoNeedUpdateListenerListener (HelpInfoNeedUpdateListener infoNeedUpdateListener){
		this.needUpdateListener = infoNeedUpdateListener;
	}
	public void clear () {
		info = null;
		invalidate ();
	}
	public void refresh () {
		clear ();
		needReloadInfos = true;
		invalidate ();
	}
	protected void reloadInfos () {
		notifyHelpInfoNeedUpdate ();
		needReloadInfos = false;
	}
	@Override
	protected void onDraw (Canvas canvas) {
		if (needReloadInfos) {
			// The listener runs synchronously, so a rectangle it sets through hightLightHelpArea
			// is drawn in this same pass.
			reloadInfos ();
		}
		if (info != null) {
					drawHelpInfo (info, canvas);
		}
		super.onDraw (canvas);
	}
	protected void drawHelpInfo (RectF rect, Canvas canvas) {
		canvas.drawRect (rect, infoItemPaint);
	}
	public InfoOverlayView (Context context) {
		super (context);
		density = context.getResources ().getDisplayMetrics ().density;
		// Default yellow at alpha 65, used when the theme lacks infoOverlayColor.
		int color = Color.argb (65, 255, 213, 0);
		TypedArray atr = context.obtainStyledAttributes(R.styleable.InfoOverlayAttrs);
		if (atr != null) {
			color = atr.getColor(R.styleable.InfoOverlayAttrs_infoOverlayColor, Color.argb (65, 255, 213, 0));
			atr.recycle ();
		}
		this.needReloadInfos = true;
		infoItemPaint = new Paint ();
		this.infoItemPaint.setColor (color);
		// Stroke width scales with density, e.g. 4 * 2.0 = 8 pixels on a density-2 screen.
		this.infoItemPaint.setStrokeWidth (density * LINE_WIDTH);
		this.infoItemPaint.setAntiAlias (true);
		this.infoItemPaint.setStyle (Paint.Style.FILL_AND_STROKE);
	}
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure (widthMeasureSpec, heightMeasureSpec);
		// Each measure can move the view, so the region is requested again on the next draw.
		needReloadInfos = true;
		invalidate ();
	}
	public interface HelpInfoNeedUpdateListener {
		void onHelpInfoNeedUpdate (View ownerView);
	}
	public void hightLightHelpArea (InfoOverlayData info) {
		this.info = new RectF (info.region);
		int[] l = new int[2];
		InfoOverlayView.this.getLocationOnScreen (l);
		// Converts from screen to local coordinates: a region with left 100 over a view at screen
		// x 40 is drawn from x 60.
		this.info.offset (-l[0], -l[1]);
		invalidate ();
	}
}
