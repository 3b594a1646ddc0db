/*
 * Root layout that lets an ArcContextMenu overlay intercept touches. Each touch is remembered and
 * offered to the registered menu first, and normal dispatch runs only if the menu does not consume
 * it. setArcMenu hands the remembered touch to the menu as its anchor.
 */
package com.garvatix.ifx.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class ArcFrameLayout extends FrameLayout {

    public static final String TAG = "ArcFrameLayout";

    private MotionEvent mLastEvent;
    private ArcContextMenu mMenu;

    public ArcFrameLayout(Context context) {
        super(context);
    }

    public ArcFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastEvent = ev;

        return (mMenu != null && mMenu.dispatchTouchEvent(ev)) || super.dispatchTouchEvent(ev);
    }

    public void setArcMenu(ArcContextMenu menu) {
        mMenu = menu;
        if (mMenu != null) {
            mMenu.setLastMotionEvent(mLastEvent);
        }
    }
}
