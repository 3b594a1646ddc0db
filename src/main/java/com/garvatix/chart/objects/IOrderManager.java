/*
 * Order lookups that the chart window supplies to order objects.
 */
package com.garvatix.chart.objects;

import com.garvatix.ciapi.core.dto.ApiOrderDTO;

public interface IOrderManager {

    public ApiOrderDTO findOrder(int orderId);

    public int getParentOrderIdForOcoOrder(int orderId);
}
