package com.evveto.whitelabel.forex;

/**
 * Adds nothing to com.garvatix.ifx.WidgetNewsProvider and only names it in this package.
 */
public class WidgetNewsProvider extends com.garvatix.ifx.WidgetNewsProvider {
}
