/*
 * Draws a row of page dots, one per item, with the selected dot filled and the rest outlined.
 * Count, selection, radius, stroke and color come from XML attributes, and setItemSelected later
 * moves the filled dot and redraws. Layout direction is read once at construction; in
 * right-to-left mode the filled dot is counted from the end.
 */
package com.garvatix.tour.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.garvatix.ifx.R;
import com.garvatix.ifx.util.Common;

public class TourIndicatorView extends FrameLayout {

    private int itemsNumber = 0;
    private int itemSelected = 0;

    private float radius;
    private float stroke;
    private int color;
    private Paint paint;
    private boolean isRtl;

    public TourIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TourIndicatorView, 0, 0);
        try {
            // Indices into R.styleable.TourIndicatorView
            itemsNumber = typedArray.getInt(R.styleable.TourIndicatorView_indicatorItems, 0);
            itemSelected = typedArray.getInt(R.styleable.TourIndicatorView_indicatorSelected, 0);
            radius = typedArray.getDimension(R.styleable.TourIndicatorView_indicatorRadius, 0);
            stroke = typedArray.getDimension(R.styleable.TourIndicatorView_indicatorStroke, 0);
            color = typedArray.getColor(R.styleable.TourIndicatorView_indicatorColor, Color.BLACK);
        } finally {
            typedArray.recycle();
        }

        isRtl = Common.isRightToLeftLayout();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStrokeWidth(stroke);
        // A frame layout skips onDraw unless told otherwise; the dots are drawn there.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < itemsNumber; i++) {
            if (!isRtl && i == itemSelected
                    || isRtl && i == itemsNumber - itemSelected - 1) {
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            // Centers are spaced by 4 radius + 2 stroke, starting one step in: with radius 4 and
            // stroke 1 the step is 18, so three dots sit at x = 18, 36 and 54.
            canvas.drawCircle((i + 1) * (radius * 4 + stroke * 2), canvas.getHeight() / 2, radius, paint);
        }
    }

    public void setItemSelected(int itemSelected) {
        this.itemSelected = itemSelected;
        invalidate();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        // One extra step past the last dot leaves the same margin at the end, so three dots with a
        // step of 18 need 72 plus padding.
        return (int) ((itemsNumber + 1) * (radius * 4 + stroke * 2) + getPaddingLeft() + getPaddingRight());
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return (int) (radius * 4 + stroke * 2 + getPaddingTop() + getPaddingBottom());
    }
}
