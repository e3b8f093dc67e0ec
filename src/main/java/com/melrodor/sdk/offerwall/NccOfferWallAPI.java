/*
 * Static entry points that forward each call to a singleton. Listener setup, init, opening,
 * closing and release go to OfferWallManager, and the platform id goes to SdkConfig. Nothing is
 * stored here, so any required call order comes from the manager.
 */
package com.melrodor.sdk.offerwall;

import android.app.Activity;
import android.content.Context;

import com.melrodor.sdk.offerwall.manager.OfferWallManager;
import com.melrodor.sdk.other.SdkConfig;

public class NccOfferWallAPI {

    public static final void setOnCloseListener(NccOfferWallListener<Void> listener) {
        OfferWallManager.getInstance()
                .setCallback(listener);
    }

    public static final void setOnActivatedListener(NccOfferWallListener<Void> listener) {
        OfferWallManager.getInstance()
                .setActivationCallback(listener);
    }

    public static final void setPlatformId(String platformId) {
        SdkConfig.getInstance()
                .setPlatformId(platformId);
    }

    public static final void init(Context context) {
        OfferWallManager.getInstance()
                .init(context);
    }

    public static final void open(Activity activity, NccOfferWallListener<Void> listener) {
        OfferWallManager.getInstance()
                .showOfferWall(activity, listener);
    }

    /**
     * Closing goes through a broadcast sent by the manager, not a direct call on the open offer
     * wall.
     */
    public static final void close(Context activity) {
        OfferWallManager.getInstance()
                .sendCloseBroadcast(activity);
    }

    public static final void destroy(Context activity) {
        OfferWallManager.getInstance()
                .release(activity);
    }
}
