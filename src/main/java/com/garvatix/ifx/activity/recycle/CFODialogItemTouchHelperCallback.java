/*
 * Limits drag moves in the CFO list. It refuses moves between rows of different view types and
 * moves that start or end on either header position. Any other move is passed to the adapter's
 * onItemMove with direction true and reported as done.
 */
package com.garvatix.ifx.activity.recycle;

import android.support.v7.widget.RecyclerView;

public class CFODialogItemTouchHelperCallback extends SimpleItemTouchHelperCallback {
	private final ItemTouchHelperAdapter mAdapter;

	public CFODialogItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
		super(adapter);
		mAdapter = adapter;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
		if (source.getItemViewType() != target.getItemViewType()) {
			return false;
		}

		if (source.getAdapterPosition() == CFOAdapter.TYPE_HEADER_FIRST_POSITIONS
				|| source.getAdapterPosition() == CFOAdapter.TYPE_HEADER_SECOND_POSITIONS
				|| target.getAdapterPosition() == CFOAdapter.TYPE_HEADER_FIRST_POSITIONS
				|| target.getAdapterPosition() == CFOAdapter.TYPE_HEADER_SECOND_POSITIONS){
			return false;
		}

		mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition(), true);

		return true;
	}
}
