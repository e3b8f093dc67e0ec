/*
 * Connectivity listener that asks its OfferWallDownloadManager to restart held downloads whenever
 * the network is reported connected, and ignores disconnects.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.Context;

class NetworkStateListener extends ConnectivityListener {

    final OfferWallDownloadManager owner;

    NetworkStateListener(OfferWallDownloadManager instance) {
        super();
        this.owner = instance;
    }

    @Override
    public void onNetworkChanged(Context context, boolean connected) {
        if (connected) {
            owner.resumePendingDownloads();
        }
    }
}
