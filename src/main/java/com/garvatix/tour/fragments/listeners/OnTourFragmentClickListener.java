/*
 * Callbacks that the tour click handlers call for left, right and go-to-app clicks.
 */
package com.garvatix.tour.fragments.listeners;

public interface OnTourFragmentClickListener {
    void onLeftButtonClick();
    void onRightButtonClick();
    void onGotoAppClick();
}
