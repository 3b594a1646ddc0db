/*
 * A transparent View stacked over a scroller layout that holds what its subclasses need to draw a
 * highlight. It keeps the item height and the text center Y, which the owning control pushes in
 * through the setters after each of its own layout passes. It also keeps a highlight color read
 * from the Scroller styled attributes. It sizes itself to the layout it covers rather than to its
 * own measure specs.
 */
package com.garvatix.ifx.view.wheelscroller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.garvatix.ifx.R;

public class BaseWheelOverlay extends View {

	private ViewGroup mLayout;
	private int mCurrentColor;

	private int itemHeight;
	private int textCenterY;

	public BaseWheelOverlay(Context context) {
		super(context);
	}

	public BaseWheelOverlay(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public BaseWheelOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaseWheelOverlay(Context context, ViewGroup layout) {
		super(context);
		mLayout = layout;

		// Called with no AttributeSet, so the color comes from the theme, and black is used when
		// the theme sets none.
		final TypedArray attr = context.obtainStyledAttributes(R.styleable.Scroller);
		mCurrentColor = attr.getColor(R.styleable.Scroller_scrollerCurrentColor, Color.BLACK);
		attr.recycle();
	}

	public void setItemHeight(int itemHeight) {
		this.itemHeight = itemHeight;
	}

	public void setTextCenterY(int textCenterY) {
		this.textCenterY = textCenterY;
	}

	public int getItemHeight() {
		return itemHeight;
	}

	public int getTextCenterY() {
		return textCenterY;
	}

	public int getCurrentColor() {
		return mCurrentColor;
	}

	public ViewGroup getScrollerLayout() {
		return mLayout;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores both specs and copies the covered layout's measured size; mLayout is set only by
		// the ViewGroup constructor, so the other three constructors reach this line with it null.
		setMeasuredDimension(mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
	}
}
