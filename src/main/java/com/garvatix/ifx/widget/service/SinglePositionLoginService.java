/*
 * Login service for the single-position widget, limited to that provider's widgets and using the
 * small login layout.
 */
package com.garvatix.ifx.widget.service;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;

import com.garvatix.ifx.R;
import com.garvatix.ifx.WidgetSinglePositionProvider;

public class SinglePositionLoginService extends LoginService {

    @Override
    protected int[] getWidgetsIds() {
        // Returns the ids of every placed single-position widget, an empty array when none exist.
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        int[] ids = manager.getAppWidgetIds(new ComponentName(this,
                WidgetSinglePositionProvider.class));
        return ids;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_screen_login_small;
    }

}
