package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.PriceAlertDTO;

public interface PriceAlertStreamingListener extends BaseListener {

	/**
	 * @param update information with old values and new values
	 */
	public void priceAlertUpdated(PriceAlertDTO update);
}
