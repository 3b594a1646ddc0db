package com.evveto.whitelabel.forex;

/**
 * Adds nothing to com.garvatix.ifx.WidgetPositionProvider and only names it in this package.
 */
public class WidgetPositionProvider extends com.garvatix.ifx.WidgetPositionProvider {
}
