/*
 * Callback a view holder implements to react when it is selected.
 */
package com.garvatix.ifx.activity.recycle;

public interface ItemTouchHelperViewHolder {

    void onItemSelected();

}
