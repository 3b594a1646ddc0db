package com.garvatix.ifx.controller.listener;

import com.garvatix.ciapi.core.dto.Additional2FAMethodsDTO;

/**
 * This interface is implemented by listeners that intend to log to a server
 * 
 * 
 */
public interface LoginListener extends BaseListener {

	/**
	 * Indicates that the login details are correct and a login has taken place.
	 */
	public void updateLoginScreen();

	/**
	 * Passes the login token with the additional two-factor methods offered for this login.
	 */
	public void _2FAuthRequired(String loginToken, final Additional2FAMethodsDTO[] additional2FAMethods);
}
