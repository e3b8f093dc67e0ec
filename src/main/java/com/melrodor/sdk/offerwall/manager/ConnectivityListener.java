/*
 * Base for network and configuration observers; both hooks do nothing, so a subclass overrides
 * only what it needs.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.Context;

public abstract class ConnectivityListener {

    public void onNetworkChanged(Context context, boolean connected) {
    }

    public void onConfigChanged(Context context) {

    }


}
