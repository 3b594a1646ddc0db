/*
 * Lets list rows be dragged up or down (no swiping) and forwards each accepted move to the
 * adapter. A drag onto a row of a different view type is refused, and the adapter is told whenever
 * the selected row changes.
 */
package com.garvatix.ifx.activity.recycle;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {


    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(final ItemTouchHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public int getMovementFlags(final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder) {
        // Only vertical drag is allowed; the swipe flags are 0, so swiping is turned off.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Refusing moves between view types keeps a row from being dropped among rows of another
        // type.
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The third argument is true for a real move, unlike the call in `onSelectedChanged`.
        mAdapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition(), true);
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {}

    @Override
    public void onSelectedChanged(final RecyclerView.ViewHolder viewHolder, final int actionState) {
        // On every selection change, such as a drag starting or ending, the adapter gets
        // `onItemMove(0, 0, false)` before the base handling runs.
        mAdapter.onItemMove(0, 0, false);
        super.onSelectedChanged(viewHolder, actionState);
    }
}
