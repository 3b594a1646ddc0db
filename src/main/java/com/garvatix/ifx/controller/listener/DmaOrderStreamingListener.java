package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.DmaOrderDTO;

/**
 * Each streamed DMA order update arrives as one DmaOrderDTO.
 */
public interface DmaOrderStreamingListener extends BaseListener {

	/**
	 * @param update
	 *            information with old values and new values
	 */
	public void dmaOrderUpdated(DmaOrderDTO update);
}
