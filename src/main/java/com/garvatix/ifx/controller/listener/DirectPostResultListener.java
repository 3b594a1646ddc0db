/*
 * Receives the completed result of a direct post as a string.
 */
package com.garvatix.ifx.controller.listener;

public interface DirectPostResultListener extends BaseListener {

	public void RequestCompleted(final String pResults);
}
