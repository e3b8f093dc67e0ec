/*
 * Lazily created singleton that sends the configuration request. load runs a ConfigRequestTask
 * whose callback is this object. onPrepare fills the request body with the host app's own entry,
 * as found by InstalledAppManager under its package name. The success result is ignored, and
 * failure goes only to the base class.
 */
package com.melrodor.sdk.other;

import com.melrodor.sdk.offerwall.manager.InstalledAppManager;

public class ConfigFetchTask extends RequestCallback<ConfigRequest> {
    private static ConfigFetchTask instance;
    private ConfigRequestTask loader = new ConfigRequestTask();

    public static ConfigFetchTask getInstance() {
        if (instance == null) {
            instance = new ConfigFetchTask();
        }
        return instance;
    }

    private ConfigFetchTask() {
        super();
        // The loader and its callback are wired once here, so every load call reuses the same
        // ConfigRequestTask and the same callback object.
        loader.setCallback(this);
    }

    public void load() {
        loader.execute();
    }

    @Override
    public void onPrepare(RequestBuilder rb) {
        super.onPrepare(rb);
        // Client info is read from SdkContext's context when the request is built, not when the
        // task is created.
        ConfigRequest cr = new ConfigRequest();
        // Needs SdkContext to already hold a context; otherwise getPackageName has nothing to run
        // on.
        cr.clientInfo = InstalledAppManager.getInstance().findApp(SdkContext.getInstance().getContext(), SdkContext.getInstance().getContext().getPackageName());
        rb.setBody(cr);
    }

    @Override
    public void onSuccess(ConfigRequest rt, Request info,Object result) {
        // do nothing

    }

    @Override
    public void onFailure(ConfigRequest request, Request info, ErrorCode error) {

        super.onFailure(request, info, error);
    }

}
