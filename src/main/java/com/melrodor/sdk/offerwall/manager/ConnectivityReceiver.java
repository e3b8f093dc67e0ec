/*
 * Turns system broadcasts into calls on the monitor's listeners. A connectivity change becomes
 * onNetworkChanged with the network's connected flag, and a configuration change becomes
 * onConfigChanged.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

class ConnectivityReceiver extends BroadcastReceiver {

    final NetworkMonitor manager;

    ConnectivityReceiver(NetworkMonitor networkMonitor) {
        this.manager = networkMonitor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Bundle extras = intent.getExtras();
            // A connectivity broadcast without extras or without network info is dropped, and no
            // listener is told.
            if (extras == null) {
                return;
            }
            NetworkInfo info = (NetworkInfo) extras.get(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            // isConnected() is false for a network that is still connecting, so such a broadcast
            // reports false to every listener.
            boolean connected = info.isConnected();
            if (connected) {
                for (ConnectivityListener listener : manager.listeners) {
                    listener.onNetworkChanged(context, true);
                }
            } else {
                for (ConnectivityListener listener : manager.listeners) {
                    listener.onNetworkChanged(context, false);
                }
            }
        } else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
            // Any other action matches neither branch and is ignored.
            for (ConnectivityListener listener : manager.listeners) {
                listener.onConfigChanged(context);
            }
        }
    }
}
