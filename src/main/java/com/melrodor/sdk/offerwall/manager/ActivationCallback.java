/*
 * Forwards a successful server-config reply to the manager's activation callback, which receives
 * null rather than the config; an error reply is ignored.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.other.ServerConfig;

class ActivationCallback implements NccOfferWallListener<ServerConfig> {

    final ActivationWatcher owner;

    ActivationCallback(ActivationWatcher activationWatcher) {
        owner = activationWatcher;
    }

    public void onActivated(ServerConfig result) {
        // Checked again here, because the activation callback can be set to null after
        // ActivationWatcher made the request.
        if (owner.manager.activationCallback != null) {
            owner.manager.activationCallback.onSucceed(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

    }

    @Override
    public void onSucceed(ServerConfig result) {
        this.onActivated(result);
    }

}
