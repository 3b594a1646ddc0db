/*
 * Shows its image scaled to cover the whole view, centered horizontally and pinned to the top, so
 * any overflow is cropped from the sides or the bottom. The image matrix is rebuilt whenever
 * layout assigns a new frame and whenever a new image is set.
 */
package com.garvatix.tour.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class TopCropImageView extends AppCompatImageView {

    private boolean mHasFrame = false;
    private Matrix mMatrix = new Matrix();

    public TopCropImageView(Context context) {
        this(context, null, 0);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean result = super.setFrame(l, t, r, b);
        if (result) {
            mHasFrame = true;
            setupScaleMatrix(r - l, b - t);
        }
        return result;
    }

    private void setupScaleMatrix(int w, int h) {
        // Recompute the Image Matrix
        if (!mHasFrame) {
            return;
        }
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Matrix matrix = mMatrix;

        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Scale so the image covers the view, centered horizontally and anchored at the top
        float scale = Math.max(h / (float) intrinsicHeight, w / (float) intrinsicWidth);

        // Example: a 1080x1920 view and a 540x1200 image give scale max(1.6, 2) = 2, so the
        // 1080x2400 result fills the width and loses 480 pixels at the bottom. Shifting left by
        // half the width first keeps the image centered on x = 0 while scaling, and the last shift
        // moves that center to w/2.
        matrix.setTranslate(-intrinsicWidth / 2.0f, 0);
        matrix.postScale(scale, scale, 0, 0);
        matrix.postTranslate(w / 2.0f, 0);
        setImageMatrix(matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageResource(int resid) {
        super.setImageResource(resid);
        setupScaleMatrix(getWidth(), getHeight());
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        setupScaleMatrix(getWidth(), getHeight());
    }
}
