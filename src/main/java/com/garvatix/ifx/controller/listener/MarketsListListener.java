/*
 * Receives a fresh array of markets along with the shared BaseListener callbacks.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketDTO;

public interface MarketsListListener extends BaseListener {

	public void updateMarketsList(ApiMarketDTO[] pMarkets);

}
