/*
 * Wraps one active order as a trade order, a stop/limit order and an integer TypeId. The class
 * does not tie TypeId to which of the two order fields is set, so either, both or neither may be
 * non-null, and callers must check before use.
 */
package com.garvatix.ciapi.core.dto;

public class ApiActiveOrderDTO {
	private ApiTradeOrderDTO TradeOrder;
	private ApiStopLimitOrderDTO StopLimitOrder;
	private int TypeId;

	public ApiTradeOrderDTO getTradeOrder() {
		return TradeOrder;
	}

	public void setTradeOrder(ApiTradeOrderDTO tradeOrder) {
		this.TradeOrder = tradeOrder;
	}

	public ApiStopLimitOrderDTO getStopLimitOrder() {
		return StopLimitOrder;
	}

	public void setStopLimitOrder(ApiStopLimitOrderDTO stopLimitOrder) {
		this.StopLimitOrder = stopLimitOrder;
	}

	public int getTypeId() {
		return TypeId;
	}

	public void setTypeId(int typeId) {
		this.TypeId = typeId;
	}

}
