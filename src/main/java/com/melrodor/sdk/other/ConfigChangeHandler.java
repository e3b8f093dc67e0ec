package com.melrodor.sdk.other;

import android.content.Context;

/**
 * Keeps the owner's appVersionCode current by reading it again each time the system configuration
 * changes.
 */
class ConfigChangeHandler extends ConnectivityListener {
    final PopupController owner;

    ConfigChangeHandler(PopupController owner) {
        this.owner = owner;
    }

    @Override
    public void onConfigChanged(Context context) {
        owner.appVersionCode = AppUtils.getVersionCode(context);
    }
}
