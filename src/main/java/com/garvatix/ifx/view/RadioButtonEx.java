/*
 * A radio button whose text can shrink to fit: it reads a minimum text size, a line limit and the
 * starting text size from XML and hands measuring to ShrinkingTextViewHelper through the
 * ShrinkingTextView methods. Text changes request a new layout so the size is worked out again.
 */
package com.garvatix.ifx.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.method.SingleLineTransformationMethod;
import android.util.AttributeSet;

import com.garvatix.ifx.R;

public class RadioButtonEx extends AppCompatRadioButton implements ShrinkingTextView {
	private static final float DEFAULT_MIN_TEXT_SIZE_DP = 10;
	private final float minTextSizePx;
	private final int maxLines;
	private final float initialTextSize;

	public RadioButtonEx(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.TextViewEx);
		// The minimum comes from the TextViewEx styleable, else 10dp in pixels, for example 20px
		// at density 2.
		minTextSizePx = typedArray.getDimension(R.styleable.TextViewEx_minTextSize, dipToPixels(DEFAULT_MIN_TEXT_SIZE_DP));
		typedArray.recycle();

		//maxLines based on single line or not
		int attrIds[] = {android.R.attr.singleLine};
		typedArray = getContext().obtainStyledAttributes(attrs, attrIds);
		// singleLine defaults to true but only counts when hasSingleLine shows it was set in XML.
		boolean singleLine = typedArray.getBoolean(0, true);
		boolean hasSingleLine = typedArray.hasValue(0);
		typedArray.recycle();

		attrIds = new int[]{android.R.attr.maxLines};
		typedArray = getContext().obtainStyledAttributes(attrs, attrIds);
		boolean hasMaxLines = typedArray.hasValue(0);
		// singleLine="true" gives 1 line, maxLines="3" alone gives 3, and no attributes gives 1.
		if (singleLine && hasSingleLine) {
			maxLines = 1;
		} else {
			maxLines = typedArray.getInteger(0, 1);
		}

		//Single line transformation only in single line mode
		if (singleLine && hasSingleLine || (!hasSingleLine && !hasMaxLines)) {
			setTransformationMethod(new SingleLineTransformationMethod());
		}
		setMaxLines(maxLines);
		typedArray.recycle();

		//Initial text size
		attrIds = new int[]{android.R.attr.textSize};
		typedArray = getContext().obtainStyledAttributes(attrs, attrIds);
		// 0 when no textSize attribute is given.
		initialTextSize = typedArray.getDimension(0, 0);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		ShrinkingTextViewHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
	}

	private float dipToPixels(float dipValue) {
		return (dipValue * getContext().getResources().getDisplayMetrics().density);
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
		// Width left for the text after the compound drawable padding.
		return getMeasuredWidth() - this.getCompoundDrawablePadding();
	}

	@Override public int getMaxLines() {
		return maxLines;
	}

	@Override public float getInitialTextSize() {
		return initialTextSize;
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int lengthBefore,
								 final int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Measurement depends on the text, so each change asks for a new layout pass.
		this.requestLayout();
	}
}
