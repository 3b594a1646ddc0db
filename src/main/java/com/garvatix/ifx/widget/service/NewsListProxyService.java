/*
 * Serves list factories backed by NewsService; each request gets a new VirtualFactory whatever the
 * widget id.
 */
package com.garvatix.ifx.widget.service;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NewsListProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int widgetId) {
        return new VirtualFactory(NewsService.class, getApplicationContext());
    }
}
