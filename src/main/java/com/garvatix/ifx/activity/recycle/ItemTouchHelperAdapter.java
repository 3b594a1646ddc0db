/*
 * Callbacks through which drag moves and swipe dismissals reach an adapter's data.
 */
package com.garvatix.ifx.activity.recycle;

public interface ItemTouchHelperAdapter {

    boolean onItemMove(int fromPosition, int toPosition, boolean isUserAction);

    void onItemDismiss(int position);

}
