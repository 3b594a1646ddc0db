package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiSimulateTradeOrderResponseDTO;

public interface SimulateTradeResultListener extends BaseListener {

	/**
	 * The response to simulating an order with the server
	 * 
	 * @param pSimulationResultsDTO
	 */
	public void simulateTradeResponse(final ApiSimulateTradeOrderResponseDTO pSimulationResultsDTO);
}
