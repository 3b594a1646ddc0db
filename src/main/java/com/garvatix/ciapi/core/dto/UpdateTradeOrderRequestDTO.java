/*
 * Extends the new-order request with the id of the existing order to update, which reads 0 until
 * set.
 */
package com.garvatix.ciapi.core.dto;

import java.io.Serializable;

public class UpdateTradeOrderRequestDTO extends NewTradeOrderRequestDTO implements Serializable 
{
	private int OrderId;
	public int getOrderId()
	{
		return OrderId;
	}
	public void setOrderId(int OrderId)
	{
		this.OrderId=OrderId;
	}
}
