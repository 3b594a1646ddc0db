package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderResponseDTO;

public interface OrderResultListener extends BaseListener {

	/**
	 * The response to ordering a price with the server
	 * 
	 * @param pTradeOrderResponseDTO
	 */
	public void orderResponse(final ApiTradeOrderResponseDTO pTradeOrderResponseDTO);
}
