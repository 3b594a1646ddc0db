/*
 * Reports connectivity changes to the Controller: byte code 4 when the broadcast reports no
 * connectivity or no usable network, and 8 when a network is connected or connecting.
 */
package com.garvatix.ifx.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garvatix.ifx.controller.Controller;

public class NetworkStateReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		boolean noConnection = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		if(noConnection)
		{
			Controller.getInstance().handleException(null, (byte) 4);
		}
		else
		{
			NetworkInfo netInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			// A missing network info extra is treated as no connection.
			if(netInfo != null && netInfo.isConnectedOrConnecting())
				Controller.getInstance().handleException(null, (byte) 8);
			else
				Controller.getInstance().handleException(null, (byte) 4);
		}
	}

}
