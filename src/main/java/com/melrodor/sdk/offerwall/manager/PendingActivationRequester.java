/*
 * Starts the server-config request for the offer wall through a process-wide singleton. Each call
 * builds a fresh ConfigRequestTask and wraps the listener in a ResultCallbackAdapter, so separate
 * calls run separate requests.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.other.ConfigRequestTask;
import com.melrodor.sdk.other.ServerConfig;

/**
 * Requests the server's config; ResultCallbackAdapter stores it and tells the listener.
 */
public class PendingActivationRequester {

    private static PendingActivationRequester instance;

    public static synchronized PendingActivationRequester getInstance() {
        if (instance == null) {
            instance = new PendingActivationRequester();
        }
        return instance;
    }

    public void request(NccOfferWallListener<ServerConfig> listener) {
        ConfigRequestTask task = new ConfigRequestTask();
        task.setCallback(new ResultCallbackAdapter(listener));
        task.execute();
    }
}
