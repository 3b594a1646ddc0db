/*
 * Receives lookup data as raw JSON strings, with one callback each for order, quantity and
 * instruction status reasons and currencies.
 */
package com.garvatix.ifx.controller.listener;

public interface LookupListener extends BaseListener {

	public void orderStatusReasonLookupReceived(final String json);
	
	public void quantityStatusReasonLookupReceived(final String json);
	
	public void instructionStatusReasonLookupReceived(final String json);
	
	public void currencyLookupReceived(final String json);
}
