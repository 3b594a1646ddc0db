/*
 * Implements every BaseListener callback as a no-op so subclasses override only what they need;
 * getHandler returns null, so code posting through it must allow for that.
 */
package com.garvatix.ifx.controller.listener;

import android.os.Handler;

import com.garvatix.ciapi.jsonclient.ApiException;

public abstract class EmptyBaseListener implements BaseListener{
	@Override
	public Handler getHandler() { return null; }

	@Override
	public void handleException(ApiException pE, byte type) {
	}

	@Override
	public void logIn(int mStateCode, String mMessage) {
	}

	@Override
	public void onError(Throwable error) {
	}

	@Override
	public void showLatencyWarning() {
	}
}
