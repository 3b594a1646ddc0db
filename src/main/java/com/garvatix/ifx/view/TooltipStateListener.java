package com.garvatix.ifx.view;

/**
 * Implemented by hosts that can hold tooltips back, e.g. while the navigation drawer is open.
 */
public interface TooltipStateListener {
    boolean isShowTooltipAllowed();
}
