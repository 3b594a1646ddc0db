/*
 * Proxy whose row factory is backed by PositionService, without passing the widget id.
 */
package com.garvatix.ifx.widget.service;

public class PositionsListProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int appWidgetId) {
        return new VirtualFactory(PositionService.class, getApplicationContext());
    }
}
