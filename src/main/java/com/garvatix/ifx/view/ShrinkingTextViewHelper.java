/*
 * Shrinks a text view's font until the text fits. It first measures at the initial size, then
 * lowers the paint size one step per pass, resetting the text and re-measuring each time. It stops
 * once the one-line width fits or wrapped text stays within the line limit, and turns on end
 * ellipsis if the text is still too wide.
 */
package com.garvatix.ifx.view;

import android.text.TextPaint;
import android.text.TextUtils;

public class ShrinkingTextViewHelper {
	public static void onMeasure(ShrinkingTextView textView,
			int widthMeasureSpec, int heightMeasureSpec) {
		CharSequence text = textView.getText();
		textView.onMeasureSuper(widthMeasureSpec, heightMeasureSpec);
		TextPaint paint = textView.getPaint();
		float paddingWidth = (float) (textView.getPaddingLeft() + textView.getPaddingRight());

		// Starts from the initial size on every measure so an earlier shrink doesn't carry over.
		paint.setTextSize(textView.getInitialTextSize());
		textView.setText(text);
		textView.onMeasureSuper(widthMeasureSpec, heightMeasureSpec);

		for (float size = paint.getTextSize(); size >= textView.getMinTextSize(); size--) {
			float textWidth = paint.measureText(text, 0, text.length()) + paddingWidth;
			boolean textFits = textWidth <= textView.getMeasuredTextWidth();
			//this will be false for multiline text
			boolean textFitsOnOneLine = textView.getLineCount() == 1;
			boolean textFitsInMaxLines = textView.getLineCount() <= textView.getMaxLines();

			if (textFits) {
				break;
			} else if (!textFitsOnOneLine && textFitsInMaxLines) {
				break;
			}

			// Clamped to the minimum, so with size 13 and minimum 12.5 the last pass sets 12.5
			// rather than 12.
			paint.setTextSize(Math.max(size - 1, textView.getMinTextSize()));

			textView.setText(text);
			textView.onMeasureSuper(widthMeasureSpec, heightMeasureSpec);
		}

		// Measured again after the loop, which can end at the minimum size without the text
		// fitting.
		float textWidth = paint.measureText(text, 0, text.length()) + paddingWidth;
		boolean textFits = textWidth <= textView.getMeasuredTextWidth();

		if (!textFits) {
			textView.setEllipsize(TextUtils.TruncateAt.END);
		}
	}
}
