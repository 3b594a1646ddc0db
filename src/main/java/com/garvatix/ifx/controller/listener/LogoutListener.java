/*
 * Signals that the user has been logged out, beyond the shared callbacks.
 */
package com.garvatix.ifx.controller.listener;

public interface LogoutListener extends BaseListener {

	public void loggedOut();
}
