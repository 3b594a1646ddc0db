/*
 * Receives the trade history as an array, besides the shared BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeHistoryDTO;

public interface TradeHistoryListener extends BaseListener {

	public void updateTradeHistoryList(final ApiTradeHistoryDTO[] pHistory);

}
