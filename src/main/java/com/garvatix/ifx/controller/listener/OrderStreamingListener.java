package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.DmaOrderDTO;
import com.garvatix.ciapi.core.dto.OrderDTO;

public interface OrderStreamingListener extends BaseListener {

	/**
	 * @param update
	 *            information with old values and new values
	 * @param dma_update
	 */
	public void orderUpdated(OrderDTO update, DmaOrderDTO dma_update);
}
