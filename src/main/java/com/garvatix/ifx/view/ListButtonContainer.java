/*
 * Linear layout that can swallow every touch aimed at it or its children, controlled by the
 * suppressTouch styled attribute, and that ignores requests to show a pressed state.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

public class ListButtonContainer extends LinearLayout {
	private boolean suppressTouch = false;

	public ListButtonContainer (Context context, AttributeSet attrs) {
		super (context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListButtonContainer);
		suppressTouch = a.getBoolean (R.styleable.ListButtonContainer_suppressTouch, false);
		a.recycle ();
	}

	@Override
	public boolean dispatchTouchEvent (MotionEvent ev) {
		// Returning true without dispatching marks the event handled, so children never receive it
		// while suppressTouch is set.
		return suppressTouch ? true : super.dispatchTouchEvent (ev);
	}

	@Override
	public void setPressed (boolean pressed) {
		// pressed state is deliberately ignored
	}
}
