/*
 * Makes layout requests local once the layout has a nonzero measured size. It remeasures at
 * exactly that size, and if the size matches the one recorded at the last request passed to the
 * parent, it lays out in its current bounds and redraws without asking the parent.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class UnmodifiableRelativeLayout extends RelativeLayout {

    private final boolean isSizeFixed = true;

    private int mMeasuredWidth;

    private int mMeasuredHeight;

    public UnmodifiableRelativeLayout(Context context) {
        super(context);
    }

    public UnmodifiableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UnmodifiableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void requestLayout() {
        if (isSizeFixed && getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {

            forceLayout();

            measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
            );

            // The recorded size starts at 0x0, so the first request always goes to the parent. A
            // 300x80 view, for example, is passed up once and records 300x80, and later equal-size
            // requests stay local.
            if (mMeasuredWidth == getMeasuredWidth() && mMeasuredHeight == getMeasuredHeight()) {

                layout(getLeft(), getTop(), getRight(), getBottom());

                invalidate();

                return;
            }
        }

        super.requestLayout();

        mMeasuredWidth = getMeasuredWidth();
        mMeasuredHeight = getMeasuredHeight();
    }
}
