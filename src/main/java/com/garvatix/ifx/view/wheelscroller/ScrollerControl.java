/*
 * A single-wheel picker: a WheelScroller built from this view's XML attributes fills an inner
 * FrameLayout with a FrameOverlay on top of it. That inner layout sits inside a padded
 * LinearLayout, which is the only child this view adds. The constructor order matters: the paint
 * must exist before the wheel takes it, and the inner layout must exist before the background
 * layout wraps it and the overlay covers it. After each layout pass, onLayout hands the overlay
 * the wheel's item height and the inner layout's vertical center in dp.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.wheelscroller.WheelScroller.ScrollerItem;

import java.util.ArrayList;
import java.util.List;

public class ScrollerControl extends FrameLayout {
	
	private static final int TEXT_SIZE = 26;
	/**
	 * Padding in raw pixels, not scaled by density.
	 */
	private static final int PADDING = 10;
	
	private final float scale = getContext().getResources().getDisplayMetrics().density;
	
	private final int textColor;
		
	private Paint textPaint;
	
	private FrameOverlay overlay;
	private WheelScroller scroller;
	private FrameLayout scrollerLayout;
	
	public ScrollerControl(Context context, AttributeSet attrs){
		super(context, attrs);
		final TypedArray attr = getContext().obtainStyledAttributes(attrs, R.styleable.Scroller);
		textColor = attr.getColor(R.styleable.Scroller_scrollerTextColor, Color.BLACK);
		attr.recycle();
		
		initTextPaint();
		createScroller(context, attrs);
		createScrollersLayout(context);
		createBackgroundLayout(context);
		createOverlay(context);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		overlay.setItemHeight(scroller.getItemHeight());
		// Half the inner layout's height in dp: 300 px at density 2 gives 75, and FrameOverlay
		// multiplies it back to 150 px.
		overlay.setTextCenterY((int) ((scrollerLayout.getHeight() / 2) / scale));
	}
	
	private void createOverlay(Context context) {
		// Added to the inner layout after the wheel, so the overlay shares the wheel's bounds and
		// is drawn above it.
		overlay = new FrameOverlay(context, scrollerLayout);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);		
		scrollerLayout.addView(overlay, params);
	}
	
	private void createScroller(Context context, AttributeSet attrs) {
		List<ScrollerItem> items = new ArrayList<ScrollerItem>();
		
		// The wheel starts with an empty list.
		scroller = new WheelScroller(context, attrs, items);		
		scroller.setTextPaint(textPaint);
	}
	
	private void createScrollersLayout(Context context) {
		scrollerLayout =  new FrameLayout(context);
		
		scrollerLayout.addView(scroller, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));		
	}
	
	private void createBackgroundLayout(Context context) {		
		LinearLayout layout = new LinearLayout(context);
		layout.setPadding(PADDING, PADDING, PADDING, PADDING);
		layout.addView(scrollerLayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		addView(layout);
	}
	
	private void initTextPaint() {
		textPaint = new Paint();
		textPaint.setColor(textColor);
		textPaint.setTextSize(TEXT_SIZE * scale);
		textPaint.setAntiAlias(true);
	}	
}
