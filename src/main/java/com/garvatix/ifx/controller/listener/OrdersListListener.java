/*
 * Receives stop/limit orders either as a whole array or one order at a time.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderDTO;

public interface OrdersListListener extends BaseListener {

	public void updateOrders(ApiStopLimitOrderDTO[] pOrderDTOs);

	public void updateOrder(ApiStopLimitOrderDTO pOrderDTO);
}
