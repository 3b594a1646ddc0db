/*
 * Extends OpenPositionsListener with a bulk update pairing a String pOpenPositions with an
 * ApiTradeOrderDTO array named mClientAccountIds.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiTradeOrderDTO;

public interface OpenPositionsListenerWithAccount extends OpenPositionsListener {

	public void updateOpenPositions(String pOpenPositions, ApiTradeOrderDTO[] mClientAccountIds);

}
