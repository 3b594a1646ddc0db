package com.garvatix.ifx.controller.listener;

import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;

/**
 * Classes which are interested in API events can implement this interface.
 */
public interface BaseListener {

	/**
	 * Receives any Throwable, while handleException receives only ApiException with a type byte.
	 */
	public void onError(Throwable error);

	/**
	 * Exception in communication with server
	 * 
	 * @param pE
	 */
	public void handleException(ApiException pE, byte type);

	/**
	 * Reports a login state code with its message.
	 */
	public void logIn(int mStateCode, String mMessage);

	/**
	 * Provides access to posting UI updates
	 */
	public Handler getHandler();

	/**
	 * Warning raised when latency between client and server is high
	 */
	public void showLatencyWarning();
}
