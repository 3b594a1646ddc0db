/*
 * A LinearLayout drawn clipped to a rounded rectangle the size of the view, over a solid
 * PaintDrawable background. onSizeChanged builds the clip path from the current corner radius,
 * draw clips to it, and setCornerRadius rebuilds it once the view has a size.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.PaintDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

import com.garvatix.ifx.R;

public class RoundedView extends LinearLayout {

    /**
     * Radius in pixels; the two-argument constructor replaces it with roundedCornerRadius or 3dp
     * converted, while the other constructors keep 3px.
     */
    float mCornerRadius = 3f;
    Path mPath;
    PaintDrawable mDrawable;

    public RoundedView(Context context) {
        super(context);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int backgroundColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", 0xFFFFFFFF);
        final Resources.Theme theme = context.getTheme();
        TypedArray typedArray = theme.obtainStyledAttributes(attrs, R.styleable.RoundedView, 0, 0);
        try {
            // The fill colour comes from roundedBackgroundColor, white if unset.
            backgroundColor = typedArray.getColor(R.styleable.RoundedView_roundedBackgroundColor, 0xFFFFFFFF);
            mCornerRadius = typedArray.getDimension(R.styleable.RoundedView_roundedCornerRadius, convertDpToPixel(mCornerRadius, this.getContext()));
        } finally {
            typedArray.recycle();
        }

        mDrawable = new PaintDrawable();
        mDrawable.getPaint().setColor(backgroundColor);

        setBackgroundDrawable(mDrawable);
    }

    public RoundedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // This constructor takes android:background as an int with white as default and does not
        // read the rounded attributes.
        int backgroundColor = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "background", 0xFFFFFFFF);

        mDrawable = new PaintDrawable();
        mDrawable.getPaint().setColor(backgroundColor);

        setBackgroundDrawable(mDrawable);
    }

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // densityDpi / 160 is the dp scale: at 480 dpi, 3dp becomes 9px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // mPath comes from onSizeChanged, so all drawing, children included, is cut to the rounded
        // shape.
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        RectF rect = new RectF(0f, 0f, w, h);
        mPath = new Path();
        mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        mPath.close();
    }

    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
        // Before the first size change there is no path yet; onSizeChanged builds it later with
        // the new radius.
        if (mPath != null) {
            mPath = new Path();
            mPath.addRoundRect(new RectF(0f, 0f, getWidth(), getHeight()), mCornerRadius, mCornerRadius, Path.Direction.CW);
            mPath.close();
        }
        invalidate();
    }
}
