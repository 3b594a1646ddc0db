package com.garvatix.ifx.controller.listener;

/**
 * Login progress is reported as a float.
 */
public interface LoginProgressListener extends BaseListener {

	/**
	 * Called when the progress has been updated during login
	 * @param pProgress login progress
	 */
	public void updateLoginProgress(float pProgress);
}
