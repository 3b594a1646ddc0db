package com.evveto.whitelabel.forex;

/**
 * Adds nothing to com.garvatix.ifx.WidgetSinglePositionProvider and only names it in this
 * package.
 */
public class WidgetSinglePositionProvider extends com.garvatix.ifx.WidgetSinglePositionProvider {
}
