/*
 * Holds one process-wide receiver for connectivity and configuration-change broadcasts, registered
 * on the application context so that it does not depend on any single activity. Listeners join
 * through addListener and are all dropped by unregister, so callers must add them again after each
 * register.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The offer wall's receiver of connectivity and configuration broadcasts, which it passes to its
 * listeners.
 */
public class NetworkMonitor {

    private static NetworkMonitor instance;

    /**
     * Package-private and copy-on-write, so the list can be walked while listeners are added or
     * cleared.
     */
    final List<ConnectivityListener> listeners = new CopyOnWriteArrayList<ConnectivityListener>();

    /**
     * The same receiver object goes to both registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver receiver = new ConnectivityReceiver(this);

    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    public void register(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
            // Any failure is printed and swallowed, so a failed register leaves the monitor silent
            // instead of throwing.
            context.getApplicationContext().registerReceiver(receiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also drops every listener; they are added again after the next register.
     */
    public void unregister(Context context) {
        try {
            // If unregisterReceiver throws, for example when nothing was registered, clear is
            // skipped and the listeners stay.
            context.getApplicationContext().unregisterReceiver(receiver);
            listeners.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addListener(ConnectivityListener listener) {
        // contains uses equals, so adding an equal listener twice keeps one entry.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
