package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeDmaOrderResponseDTO;

/**
 * Receives the server response to a new DMA order.
 */
public interface DmaOrderResultListener extends BaseListener {

	/**
	 * The response to a new Dma order
	 * @param pTradeDmaOrderResponseDTO
	 */
	public void dmaOrderResponse(final ApiTradeDmaOrderResponseDTO pTradeDmaOrderResponseDTO);
}
