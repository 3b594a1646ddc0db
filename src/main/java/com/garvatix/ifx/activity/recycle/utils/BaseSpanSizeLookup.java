/*
 * Span size lookup in which each item spans one column. The exception is when the list's layout
 * manager is a GridLayoutManager and the adapter reports view type -2 or -3; then the item gets
 * the full span count.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public class BaseSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {

  private final RecyclerView mList;

  public BaseSpanSizeLookup(RecyclerView list) {
    mList = list;
  }

  @Override
  public int getSpanSize(int position) {
    int spanSize = 1;
    RecyclerView.LayoutManager manager = mList.getLayoutManager();
    if (!(manager instanceof GridLayoutManager)) {
      return spanSize;
    }
    // Reads the list's current adapter and layout manager on every call, so an adapter must be set
    // and later span count changes are picked up.
    int viewType = mList.getAdapter().getItemViewType(position);
    // view types -2 and -3 take the whole row
    if (viewType == -2 || viewType == -3) {
      spanSize = ((GridLayoutManager)manager).getSpanCount();
    }
    return spanSize;
  }
}
