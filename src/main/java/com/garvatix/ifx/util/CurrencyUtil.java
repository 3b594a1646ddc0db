package com.garvatix.ifx.util;

import com.garvatix.ciapi.core.dto.ApiMarketInformationDTO;
import com.garvatix.ifx.controller.CommonController;
import com.garvatix.ifx.controller.Controller;

/**
 * Works out which currency is used to show values for one market.
 */
public class CurrencyUtil {

	private static final String JPY = "JPY";
	private ApiMarketInformationDTO marketInformation;

	public CurrencyUtil(ApiMarketInformationDTO marketInformation) {
		this.marketInformation = marketInformation;
	}

	/**
	 * @return target currency id according to user session currency and market information
	 * @see Common#getCurrency
	 */
	public int getTargetCurrencyId() {
		return getCurrencyId(getClientAccountCurrency());
	}


	/**
	 * @return account currency based on user session currency and market information
	 * @see Common#getCurrency
	 */
	public String getClientAccountCurrency() {
		// The market currency is used only for a CFD market when streaming data is calculated
		// locally and FX rate conversion is off. In every other case the account currency is used.
		if (Common.isCFDMarket(marketInformation) && CommonController.calculateStreamingData && !Controller.getInstance().isEnableFXRateConversion()) {
			return Common.getCurrency(marketInformation.getMarketCurrencyId());
		} else {
			return Controller.getInstance().getClientAccountCurrency();
		}
	}

	/**
	 * @param currency see {@link #getClientAccountCurrency()}
	 * @return currency id according to getClientAccountCurrency()
	 */
	private int getCurrencyId(String currency) {
		return Common.getCurrencyId(getClientAccountCurrency());
	}

	/**
	 * Hides decimals of the PNL for JPY accounts
	 * @param defaultDecimals default decimals
	 * @return zero decimals if account currency is JPY, defaultDecimals otherwise
	 */
	public int getDecimalsForPNL(int defaultDecimals) {
		// The comparison ignores case, so "jpy" also gives 0 decimals.
		if (JPY.equalsIgnoreCase(getClientAccountCurrency())) {
			return 0;
		}
		return defaultDecimals;
	}
}
