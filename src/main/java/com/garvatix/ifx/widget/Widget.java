package com.garvatix.ifx.widget;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a widget provider with the class name of the service which supports the widget.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Widget {
    /**
     * The class name of the service supporting the widget
     */
    String service();
}
