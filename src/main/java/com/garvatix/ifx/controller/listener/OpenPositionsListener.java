package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

public interface OpenPositionsListener extends BaseListener {

	/**
	 * Receives the full array of open positions, while updateOpenPosition carries one changed
	 * position.
	 */
	public void updateOpenPositions(ApiTradeOrderDTO[] pOpenPositions);

	/**
	 * Update the open position positions where the value of the position has
	 * changed but the underlying position has not changed such that a full open
	 * positions list needs to be requested
	 * 
	 * @param pOpenPosition
	 */
	public void updateOpenPosition(ApiTradeOrderDTO pOpenPosition);

}
