package com.garvatix.ifx.controller.listener;

import com.garvatix.ifx.bean.StreamingPriceDTO;

import java.util.List;

public interface MarketStreamingListener extends BaseListener {

	/**
	 * @param update Update information with old values and new values
	 */
	public void marketUpdated(StreamingPriceDTO update);
	/**
	 * Batch form of marketUpdated, carrying several price updates in one call.
	 */
	public void marketUpdated(List<StreamingPriceDTO> updates);
}
