/*
 * Serializable bean holding a stop/limit order's id, trigger price and quantity. Quantity is a
 * double, so fractional amounts pass through unchanged, and nothing here checks sign or range.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class ApiBasicStopLimitOrderDTO implements Serializable {
	private int OrderId;
	private double TriggerPrice;
	private double Quantity;

	public int getOrderId() {
		return OrderId;
	}

	public void setOrderId(int orderId) {
		this.OrderId = orderId;
	}

	public double getTriggerPrice() {
		return TriggerPrice;
	}

	public void setTriggerPrice(double triggerPrice) {
		this.TriggerPrice = triggerPrice;
	}

	public double getQuantity() {
		return Quantity;
	}

	public void setQuantity(double quantity) {
		this.Quantity = quantity;
	}
}
