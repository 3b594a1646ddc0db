package com.garvatix.ifx.controller.listener;

/**
 * Both client and trading account ids are passed as strings.
 */
public interface AccountsListener extends BaseListener {

	/**
	 * Indicates that a new client account id has been selected
	 * @param pClientAccountId
	 */
	public void clientAccountSwitching(String pClientAccountId);

	/**
	 * Indicates that a new client account id has been selected
	 * @param pClientAccountId
	 */
	public void clientAccountSwitched(String pClientAccountId);
	
	/**
	 * Indicates that a new trading account id has been selected
	 * @param pTradingAccountId
	 */
	public void tradingAccountSwitched(String pTradingAccountId);
}
