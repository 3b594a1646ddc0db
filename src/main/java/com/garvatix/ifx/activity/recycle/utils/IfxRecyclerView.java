/*
 * RecyclerView that shows an optional empty view while it has no adapter or the adapter has no
 * items. It also notifies adapters implementing IStateAdapter when they are attached or detached.
 * setAdapter moves one shared ChangeObserver from the old adapter to the new one, and that
 * observer re-evaluates the empty view. Window attach and detach forward onAttach/onDetach to the
 * current adapter. mDetached makes onAttach on window attach follow only an earlier detach.
 */
package com.garvatix.ifx.activity.recycle.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class IfxRecyclerView extends RecyclerView {

  private View mEmptyView;

  private Adapter mAdapter;

  private ChangeObserver mObserver;

  /**
   * Set on detach so the next window attach re-notifies the adapter; the first attach skips this
   * because setAdapter already called onAttach.
   */
  private boolean mDetached;

  public IfxRecyclerView(Context context) {
    super(context);
  }

  public IfxRecyclerView(Context context, @Nullable AttributeSet attrs) {
    super(context, attrs);
  }

  public IfxRecyclerView(Context context, @Nullable AttributeSet attrs,
      int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }


  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (mDetached) {
      mDetached = false;
      ensureAttach(mAdapter);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    ensureDetach(mAdapter);
    mDetached = true;
  }

  @Override
  public void setAdapter(Adapter adapter) {
    super.setAdapter(adapter);
    // mAdapter still holds the old adapter here, so it is detached and unregistered before the
    // field is replaced.
    ensureDetach(mAdapter);
    if (this.mAdapter != null && this.mObserver != null) {
      this.mAdapter.unregisterAdapterDataObserver(mObserver);
    }
    this.mAdapter = adapter;
    if (this.mAdapter != null) {
      // One observer is created lazily and reused across adapters.
      if (this.mObserver == null) {
        mObserver = new ChangeObserver();
      }
      this.mAdapter.registerAdapterDataObserver(mObserver);
    }
    ensureAttach(adapter);
    ensureEmptyView();
  }
  public void setEmptyView(View emptyView) {
    mEmptyView = emptyView;
    // An empty view left on automatic accessibility importance is marked important, so
    // accessibility services report it when shown.
    if (mEmptyView != null && mEmptyView.getImportantForAccessibility() == IMPORTANT_FOR_ACCESSIBILITY_AUTO) {
      mEmptyView.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
    ensureEmptyView();
  }

  public View getEmptyView() {
    return mEmptyView;
  }

  private void ensureEmptyView() {
    if (mEmptyView != null) {
      mEmptyView.setVisibility(mAdapter == null || mAdapter.getItemCount() == 0 ? VISIBLE : GONE);
    }
  }

  @Override
  public void setVisibility(int visibility) {
    super.setVisibility(visibility);
    if (visibility == View.VISIBLE) {
      ensureEmptyView();
    } else {
      if (mEmptyView != null) {
        mEmptyView.setVisibility(visibility);
      }
    }
  }

  private void ensureAttach(Adapter adapter) {
    if (adapter instanceof IStateAdapter) {
      ((IStateAdapter)adapter).onAttach();
    }
  }

  private void ensureDetach(Adapter adapter) {
    if (adapter instanceof IStateAdapter) {
      ((IStateAdapter)adapter).onDetach();
    }
  }

  public boolean isVisible() {
    return getVisibility() == View.VISIBLE;
  }

  private class ChangeObserver extends AdapterDataObserver {

    /**
     * Full changes and item-range insertions or removals update the empty view.
     */
    @Override
    public void onChanged() {
      super.onChanged();
      ensureEmptyView();
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      super.onItemRangeInserted(positionStart, itemCount);
      ensureEmptyView();
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      super.onItemRangeRemoved(positionStart, itemCount);
      ensureEmptyView();
    }
  }

  /**
   * Adapters get onAttach when set on this view or when the view is re-attached, and onDetach when
   * replaced or when the view leaves the window.
   */
  public interface IStateAdapter {
    public void onAttach();
    public void onDetach();
  }
}
