package com.garvatix.ifx.controller.listener;

/**
 * State and error code are both passed as bytes.
 */
public interface ConnectionStateListener extends BaseListener {

	/**
	 * Called when the state of the streaming connection changes
	 * 
	 * @param state new connection state
	 * @param errorCode error code reported with the state change
	 */
	public void connectionStatusChanged(byte state, byte errorCode);
}
