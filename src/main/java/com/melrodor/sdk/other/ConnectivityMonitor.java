/*
 * Singleton that owns one ConnectivityReceiver and a list of ConnectivityListener objects.
 * register subscribes the receiver to network-change and configuration-change broadcasts. For each
 * broadcast, the receiver calls every listener in the list. unregister removes the receiver and
 * drops all listeners.
 */
package com.melrodor.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;

public class ConnectivityMonitor
{
	private static ConnectivityMonitor instance;
	
	ArrayList<ConnectivityListener> listeners = new ArrayList<ConnectivityListener>();
	
	private BroadcastReceiver receiver = new ConnectivityReceiver(this);
	
	public static ConnectivityMonitor getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectivityMonitor();
		}
		return instance;
	}
	
	public void register(Context context)
	{
		try
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
			// Registering on the application context ties the receiver to the app rather than to
			// whichever activity called register.
			context.getApplicationContext().registerReceiver(receiver, intentFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void unregister(Context context)
	{
		try
		{
			context.getApplicationContext().unregisterReceiver(receiver);
			// The list is cleared only after unregisterReceiver returns. If that call throws, for
			// example because the receiver was never registered, the listeners stay.
			listeners.clear();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void addListener(ConnectivityListener listener)
	{
		// contains compares with equals, so adding the same listener twice keeps one entry, and it
		// is called once per broadcast.
		if (!listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}
}
