/*
 * Declares a widget provider that adds only a @Widget annotation naming the NewsService class.
 */
package com.garvatix.ifx;

import com.garvatix.ifx.widget.BaseWidgetProvider;
import com.garvatix.ifx.widget.Widget;

@Widget(service = "com.garvatix.ifx.widget.service.NewsService")
public class WidgetNewsProvider extends BaseWidgetProvider {
}
