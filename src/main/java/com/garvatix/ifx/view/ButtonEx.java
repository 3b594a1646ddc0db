/*
 * Button that shrinks its text to fit through ShrinkingTextViewHelper and can draw an android:src
 * drawable centred on top, scaled down to fit. The constructor reads the minimum text size,
 * singleLine and maxLines, the initial text size and the image from XML. onMeasure hands the work
 * to the helper, and this class exposes its plain measurement through onMeasureSuper along with
 * the getters. Every text change requests a new layout, so the fit is worked out again.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatButton;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.garvatix.ifx.R;

public class ButtonEx extends AppCompatButton implements ShrinkingTextView, IView {

    private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;

    private final int maxLines;
    private final Drawable image;
    private final float minTextSizePx;
    private final float initialTextSize;

    public ButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ButtonEx);
        minTextSizePx = typedArray.getDimension(R.styleable.ButtonEx_minTextSize, dipToPixels(DEFAULT_MIN_TEXT_SIZE_DP));
        typedArray.recycle();

        final int[] attrSingleLine = new int[] {android.R.attr.singleLine};
        typedArray = getContext().obtainStyledAttributes(attrs, attrSingleLine);
        final boolean singleLine = typedArray.getBoolean(0, true);
        final boolean singleLineDefined = typedArray.hasValue(0);
        typedArray.recycle();

        final int[] attrMaxLines = new int[] {android.R.attr.maxLines};
        typedArray = getContext().obtainStyledAttributes(attrs, attrMaxLines);
        final boolean maxNLinesDefined = typedArray.hasValue(0);
        // maxLines is 1 when singleLine is explicitly true; otherwise it is android:maxLines, or 1
        // if that is absent.
        if (singleLine && singleLineDefined) {
            maxLines = 1;
        } else {
            maxLines = typedArray.getInteger(0, 1);
        }

        // Single-line transformation applies when singleLine is explicitly true, or when neither
        // attribute is set. Example: maxLines=2 alone gives two lines with no transformation,
        // while singleLine=false alone gives maxLines 1 without the transformation.
        if (singleLine && singleLineDefined || !singleLineDefined && !maxNLinesDefined) {
            setTransformationMethod(new SingleLineTransformationMethod());
        }
        setMaxLines(maxLines);
        typedArray.recycle();

        final int[] attrTextSize = new int[] {android.R.attr.textSize};
        typedArray = getContext().obtainStyledAttributes(attrs, attrTextSize);
        // 0 when android:textSize is absent.
        initialTextSize = typedArray.getDimension(0, 0);
        typedArray.recycle();

        final int[] attrImage = new int[] {android.R.attr.src};
        typedArray = getContext().obtainStyledAttributes(attrs, attrImage);
        image = typedArray.getDrawable(0);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: a 200x40 button with a 48x48 image gives scaleH = 40/48 ≈ 0.83, and because the
        // width fits, scaleW stays -1. Math.abs turns -1 into 1, so the scale is 0.83 and the
        // image is drawn 40x40 at left 80, top 0. An image smaller on both axes is centred at its
        // natural size.
        if (image != null) {
            float scaleH = -1;
            float scaleW = -1;

            int height = getHeight();
            int width = getWidth();

            int top = 0;
            int left = 0;

            if (height > image.getIntrinsicHeight()) {
                height = image.getIntrinsicHeight();
                top = (getHeight() - height) / 2;
            } else {
                scaleH = height / (float)(image.getIntrinsicHeight());
            }

            if (width > image.getIntrinsicWidth()) {
                width = image.getIntrinsicWidth();
                left = (getWidth() - width) / 2;
            } else {
                scaleW = width / (float)(image.getIntrinsicWidth());
            }

            // if image is out of bounds
            if (scaleW > 0 || scaleH > 0) {
                scaleW = scaleH = Math.min(Math.abs(scaleW), Math.abs(scaleH));
                height = (int)(image.getIntrinsicHeight() * scaleH);
                width = (int)(image.getIntrinsicWidth() * scaleW);
                top = (getHeight() - height) / 2;
                left = (getWidth() - width) / 2;
            }

            image.setBounds(left, top, left + width, top + height);
            image.draw(canvas);
        }
    }

    private float dipToPixels(float dipValue) {
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        return dipValue * metrics.density;
    }

    @Override
    public float getMinTextSize() {
        return minTextSizePx;
    }

    @Override
    public void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public int getMeasuredTextWidth() {
        return getMeasuredWidth();
    }

    @Override
    public int getMaxLines() {
        return maxLines;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A new layout makes the helper fit the new text again.
        requestLayout();
    }

    @Override
    public int getPaddingLeft() {
        return super.getCompoundPaddingLeft();
    }

    @Override
    public float getInitialTextSize() {
        return initialTextSize;
    }
}
