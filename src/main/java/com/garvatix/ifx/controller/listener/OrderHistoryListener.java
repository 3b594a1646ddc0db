package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiStopLimitOrderHistoryDTO;

public interface OrderHistoryListener extends BaseListener {

	/**
	 * Updates the history list with a new list of values to display
	 * @param pHistoryItems
	 */
	public void updateOrderHistListScreen(ApiStopLimitOrderHistoryDTO[] pHistoryItems);
}
