/*
 * Widget provider annotated with the SinglePositionService class. It also overrides getDefault, so
 * the base provider gets a component for SinglePositionLoginService in this app's package instead
 * of its own default.
 */
package com.garvatix.ifx;

import android.content.ComponentName;
import android.content.Context;

import com.garvatix.ifx.widget.BaseWidgetProvider;
import com.garvatix.ifx.widget.Widget;
import com.garvatix.ifx.widget.service.SinglePositionLoginService;

@Widget(service = "com.garvatix.ifx.widget.service.SinglePositionService")
public class WidgetSinglePositionProvider extends BaseWidgetProvider {

    @Override
    protected ComponentName getDefault(Context context) {
        return new ComponentName(context, SinglePositionLoginService.class);
    }
}
