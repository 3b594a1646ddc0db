/*
 * Grid layout manager that sets its span count before each layout pass. The count is the usable
 * width (vertical) or height (horizontal) divided by a minimum column size. setMinColumnWidthId
 * stores a dimension resource and flags a recalculation. onLayoutChildren redoes the division only
 * when that flag is set or the measured size has changed since the last pass. It then lets
 * GridLayoutManager lay out the items with the resulting span count.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Recyclerview自适应宽度的layout manager
 */
public class AutoFitGridLayoutManager extends GridLayoutManager {

  /**
   * Kept so onLayoutChildren can resolve the dimension resource id to pixels.
   */
  private final Context mContext;
  public static final String TAG =
      AutoFitGridLayoutManager.class.getSimpleName();

  /**
   * Sentinel for no size or resource given; the -1 checks in onLayoutChildren test against the
   * same value.
   */
  private static final int NOT_SET = -1;

  /**
   * Size seen at the previous layout pass; comparing it with getWidth/getHeight limits
   * recalculation to resizes.
   */
  private int mPreviousMeasureWidth = NOT_SET;
  private int mPreviousMeasureHeight = NOT_SET;

  private int minColumnWidthSize = NOT_SET;

  private int minColumnWidthResource = NOT_SET;

  /**
   * Starts true so the first layout pass always computes the span count.
   */
  private boolean isColumnChanged = true;

  /**
   * Constructor for auto fit GridLayoutManager, minColumnWidth not set
   * @param context
   */
  public AutoFitGridLayoutManager(Context context) {
    super(context, 1);
    mContext = context;
  }

  /**
   * Constructor for auto fit GridLayoutManager
   * @param context
   * @param number
   */
  public AutoFitGridLayoutManager(Context context, int number) {
    super(context, number);
    mContext = context;
  }

  public AutoFitGridLayoutManager(Context context, int number, int orientation, boolean reverseLayout) {
    super(context, number,orientation,reverseLayout);
    mContext = context;
  }

  public AutoFitGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    mContext = context;
  }

  /**
   * Takes a dimension resource id, not a pixel size; when set it wins over any pixel size. Returns
   * this for chaining.
   */
  public AutoFitGridLayoutManager setMinColumnWidthId(int minColumnWidth) {
    minColumnWidthResource = minColumnWidth;
    isColumnChanged = true;
    return this;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler,
      RecyclerView.State state) {
    // Calculate and adjust the columns and rows accordingly
    if (isColumnChanged || mPreviousMeasureWidth != getWidth() || mPreviousMeasureHeight != getHeight()) {
      mPreviousMeasureWidth = getWidth();
      mPreviousMeasureHeight = getHeight();
      isColumnChanged = false;
      if (minColumnWidthResource != -1 || minColumnWidthSize != -1) {
        int totalSpace;

        if (getOrientation() == VERTICAL) {
          totalSpace = getWidth() - getPaddingLeft() - getPaddingRight();
        } else {
          totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
        }

        // Integer division rounds down and Math.max keeps at least one column: 1080 px usable with
        // a 300 px minimum gives 3 columns, while 200 px gives 1 rather than 0.
        final int columns = Math.max(1, totalSpace / ((minColumnWidthResource != -1) ?
                                                      mContext.getResources().getDimensionPixelSize(minColumnWidthResource) :
                                                      minColumnWidthSize)
                              );
        if (getSpanCount() != columns) {
          setSpanCount(columns);
        }
      }
    }
    // call super onLayoutChildren
    super.onLayoutChildren(recycler, state);
  }
}
