/*
 * Adapts a server-config request to an offer wall listener. A successful reply first updates
 * SdkContext and then reaches the listener, and a failure passes the error's code and message on.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.RequestCallback;
import com.melrodor.sdk.other.SdkContext;
import com.melrodor.sdk.other.ServerConfig;

class ResultCallbackAdapter extends RequestCallback<ServerConfig> {

    public NccOfferWallListener<ServerConfig> callback;

    ResultCallbackAdapter(NccOfferWallListener<ServerConfig> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(ServerConfig result, Request source, Object extra) {
        // A new ServerConfig built from the reply is stored, and the listener receives the reply
        // object itself.
        SdkContext.getInstance().updateServerConfig(new ServerConfig(result));
        if (callback != null) {
            callback.onSucceed(result);
        }
    }

    @Override
    public void onFailure(ServerConfig result, Request source, ErrorCode error) {
        if (callback != null) {
            callback.onError(error.code, ErrorCode.getMessage(error));
        }
        super.onFailure(result, source, error);
    }
}
