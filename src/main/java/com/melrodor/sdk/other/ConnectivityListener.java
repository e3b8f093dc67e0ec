/*
 * Base class with empty callbacks, so each subclass overrides only the network or configuration
 * event it needs.
 */
package com.melrodor.sdk.other;

import android.content.Context;

public abstract class ConnectivityListener
{
	public void onConnectivityChanged(Context context, boolean isConnect)
	{

	}

	public void onConfigChanged(Context context)
	{

	}
}
