package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.ClientAccountMarginDTO;

/**
 * Account summary updates arrive as client account margin data.
 */
public interface AccountSummaryListener extends BaseListener {

	/**
	 * Indicates that the account information has been updated
	 * 
	 * @param pClientAccountMargin
	 *            returns the account margin object
	 */
	public void updateAccountSummary(final ClientAccountMarginDTO pClientAccountMargin);
}
