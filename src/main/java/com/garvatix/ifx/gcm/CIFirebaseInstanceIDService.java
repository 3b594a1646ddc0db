/*
 * Re-registers the device with the controller each time Firebase reports a refreshed instance-ID
 * token.
 */
package com.garvatix.ifx.gcm;

import com.garvatix.ifx.controller.Controller;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class CIFirebaseInstanceIDService extends FirebaseInstanceIdService
{
	@Override
	public void onTokenRefresh()
	{
		Controller.getInstance().registerGCMDevice();
	}
}
