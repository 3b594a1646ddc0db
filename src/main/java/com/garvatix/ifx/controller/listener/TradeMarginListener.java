/*
 * Receives trade margins either as one DTO per streamed update or as a list of cached entries.
 */
package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.TradeMarginDTO;

import java.util.List;

public interface TradeMarginListener extends BaseListener {


	public void updateTradeMargin(TradeMarginDTO pTradeMarginDTOs);

	public void updateTradeMargin(List<TradeMarginDTO> activeMarginOrdersList);

}
