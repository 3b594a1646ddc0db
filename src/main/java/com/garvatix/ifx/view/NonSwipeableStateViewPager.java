package com.garvatix.ifx.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.garvatix.ifx.util.StateViewPager;

/**
 * StateViewPager that treats views of a chosen type as scrollable, so swipes over them
 * are left to those views instead of changing the page.
 */
public class NonSwipeableStateViewPager extends StateViewPager {
    /**
     * Null keeps the default StateViewPager behaviour.
     */
    private Class excludeFromScroll;
    
    public NonSwipeableStateViewPager(Context context) {
        super(context);
    }

    public NonSwipeableStateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Any instance, including subclasses, counts as scrollable, so the pager leaves the drag
        // to that view.
        if (excludeFromScroll != null && excludeFromScroll.isInstance(v)) {
            return true;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        } 
    }

    /**
     * Pass null to let swipes change pages everywhere again.
     */
    public void setExcludeFromScroll(Class type) {
        this.excludeFromScroll = type;
    }
}
