/*
 * Callbacks receiving whole arrays of active orders, with regular and DMA orders delivered through
 * separate methods.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiActiveOrderDTO;
import com.garvatix.ciapi.core.dto.ApiDmaOrderDTO;

public interface ActiveOrdersListListener extends BaseListener {

	public void updateActiveOrders(ApiActiveOrderDTO[] pActiveOrders);
	public void updateActiveDmaOrders(ApiDmaOrderDTO[] pActiveOrders);
}
