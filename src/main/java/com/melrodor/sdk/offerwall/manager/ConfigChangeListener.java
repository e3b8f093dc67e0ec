/*
 * On a configuration change, re-reads the app's version code into the manager, which release()
 * compares against to decide whether the session duration is kept.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.Context;

import com.melrodor.sdk.other.AppUtils;

class ConfigChangeListener extends ConnectivityListener {

    final OfferWallManager manager;

    ConfigChangeListener(OfferWallManager offerWallManager) {
        this.manager = offerWallManager;
    }

    @Override
    public void onConfigChanged(Context context) {
        manager.appVersionCode = AppUtils.getVersionCode(context);
    }
}
