/*
 * Tab colorizer that reads the divider and indicator colors once from the TabPagerAttr styleable
 * of the context's theme. Each color defaults to white, and the same two colors are returned for
 * every tab position.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.SlidingTabLayout;

/**
 * Tab colorizer reading its colors from the TabPagerAttr theme attributes
 *
 */
public class IfxTabColorizer implements SlidingTabLayout.TabColorizer {

  private final int mDividerColor;
  private final int mIndicatorColor;

  public IfxTabColorizer(Context context) {
    TypedArray attrs = context.obtainStyledAttributes(R.styleable.TabPagerAttr);
    mDividerColor = attrs.getColor(R.styleable.TabPagerAttr_pagerTabDividerColor, Color.WHITE);
    mIndicatorColor = attrs.getColor(R.styleable.TabPagerAttr_pagerTabIndicatorColor, Color.WHITE);
    // Releases the TypedArray; both colors were already copied into final fields.
    attrs.recycle();
  }

  @Override
  public int getIndicatorColor(int position) {
    return mIndicatorColor;
  }

  @Override
  public int getDividerColor(int position) {
    return mDividerColor;
  }
}
