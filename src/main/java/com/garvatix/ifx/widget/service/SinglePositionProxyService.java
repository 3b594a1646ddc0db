/*
 * Proxy whose row factory is backed by SinglePositionService and receives the widget id.
 */
package com.garvatix.ifx.widget.service;

public class SinglePositionProxyService extends BaseProxyService {

    @Override
    protected VirtualFactory getFactory(int appWidgetId) {
        return new VirtualFactory(SinglePositionService.class, getApplicationContext(), appWidgetId);
    }

}
