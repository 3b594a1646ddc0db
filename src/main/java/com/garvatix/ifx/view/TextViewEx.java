package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatTextView;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;

import com.garvatix.ifx.R;

/**
 * A text view that shrinks its text to fit, like RadioButtonEx and ButtonEx.
 * ShrinkingTextViewHelper does the measuring.
 */
public class TextViewEx extends AppCompatTextView implements ShrinkingTextView {
    private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;
    private final float minTextSizePx;
    private final int maxLines;
    private final float initialTextSize;

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Index 0 of TextViewEx is the minimum text size, 10dp when absent.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewEx);
        minTextSizePx = typedArray.getDimension(R.styleable.TextViewEx_minTextSize, DEFAULT_MIN_TEXT_SIZE_DP * getResources().getDisplayMetrics().density);
        typedArray.recycle();

        typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.singleLine});
        final boolean singleLine = typedArray.getBoolean(0, true);
        final boolean hasSingleLine = typedArray.hasValue(0);
        typedArray.recycle();

        typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.maxLines});
        final boolean hasMaxLines = typedArray.hasValue(0);
        // An explicit singleLine="true" forces one line; otherwise maxLines, 1 when absent.
        maxLines = singleLine && hasSingleLine ? 1 : typedArray.getInteger(0, 1);
        typedArray.recycle();
        if (singleLine && hasSingleLine || !hasSingleLine && !hasMaxLines) {
            setTransformationMethod(new SingleLineTransformationMethod());
        }
        setMaxLines(maxLines);

        // Views built in code (null attrs) start from the theme's text size instead of 0.
        typedArray = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize});
        initialTextSize = typedArray.getDimension(0, getTextSize());
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onMeasureSuper(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public float getMinTextSize() {
        return minTextSizePx;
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
    public float getInitialTextSize() {
        return initialTextSize;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A new layout pass lets the helper fit the new text.
        requestLayout();
    }
}
