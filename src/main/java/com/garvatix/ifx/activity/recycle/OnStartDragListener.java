/*
 * Callback a list row uses to ask its owner to start dragging its holder.
 */
package com.garvatix.ifx.activity.recycle;

import android.support.v7.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
