package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;

/**
 * Market information arrives as an array, possibly covering several markets.
 */
public interface MarketInformationListener extends BaseListener {

	/**
	 * Indicates that the market information has been updated
	 * 
	 * @param pMarketInformation
	 */
	public void updateMarketInformation(ApiMarketInformationDTO[] pMarketInformation);
}
