/*
 * Button that passes every touch to a GestureDetector before normal button handling. The listener
 * set through setOnDisabledClickListener fires on touch-down, not on release, and the detector
 * then consumes the gesture. Every other gesture callback is ignored.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ClickButton extends ButtonEx implements GestureDetector.OnGestureListener {

	private View.OnClickListener mClickListener = null;
	private final GestureDetector detector;
	
	public ClickButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, this);
	}
	
	public void setOnDisabledClickListener(View.OnClickListener listener) {
		this.mClickListener = listener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored, so super still handles the touch and normal click
		// handling still runs.
		detector.onTouchEvent(event);		
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		if (mClickListener != null) {
			mClickListener.onClick(this);
			return true;
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) { }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) { }

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
}
