/*
 * Methods a shrinking text view exposes to its measuring helper; most match TextView signatures,
 * so a TextView subclass inherits them and adds the rest, as RadioButtonEx does.
 */
package com.garvatix.ifx.view;

import android.text.TextPaint;
import android.text.TextUtils;

public interface ShrinkingTextView {

	float getMinTextSize();
	int getMeasuredTextWidth();
	int getPaddingLeft();
	int getPaddingRight();
	int getLineCount();
	float getInitialTextSize();
	int getMaxLines();

	TextPaint getPaint();

	CharSequence getText();
	void setText(CharSequence text);
	void onMeasureSuper(int widthSpec, int heightSpec);

	void setEllipsize(TextUtils.TruncateAt ellipsize);
}
