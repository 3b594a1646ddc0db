package com.garvatix.ifx.view;

/**
 * Holds the tab colour contract used by IfxTabColorizer.
 */
public class SlidingTabLayout {

    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }
}
