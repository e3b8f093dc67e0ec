/*
 * Receiver created by ConnectivityMonitor. It turns network-change broadcasts into
 * onConnectivityChanged calls carrying the NetworkInfo connected flag. It turns
 * configuration-change broadcasts into onConfigChanged calls. Either way, it walks the monitor's
 * listener list in order.
 */
package com.melrodor.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

class ConnectivityReceiver extends BroadcastReceiver
{
	final ConnectivityMonitor monitor;

	ConnectivityReceiver(ConnectivityMonitor monitor)
	{
		this.monitor = monitor;
	}

	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			Bundle extras = intent.getExtras();
			// A network broadcast without extras, or without network info in them, reaches no
			// listener.
			if (extras != null)
			{
				NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
				if (info != null)
				{
					// The flag is true only when isConnected reports true; a connecting or blocked
					// network is passed as false.
					if (info.isConnected())
					{
						for (ConnectivityListener listener : monitor.listeners)
						{
							listener.onConnectivityChanged(context, true);
						}
					}
					else
					{
						for (ConnectivityListener listener : monitor.listeners)
						{
							listener.onConnectivityChanged(context, false);
						}
					}
				}
			}
		}
		else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action))
		{
			for (ConnectivityListener listener : monitor.listeners)
			{
				listener.onConfigChanged(context);
			}
		}
	}
}
