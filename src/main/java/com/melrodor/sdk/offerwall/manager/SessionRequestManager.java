/*
 * Sends the session request. One SessionSender is created with this singleton as its callback,
 * each sendRequest runs it, and onPrepare fills the body with the installed-apps list from
 * InstalledAppManager. A success reply is ignored, and a failure goes only to the base class
 * handling.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.RequestBuilder;
import com.melrodor.sdk.other.RequestCallback;
import com.melrodor.sdk.other.SdkContext;
import com.melrodor.sdk.other.SessionInfo;
import com.melrodor.sdk.other.SessionSender;

public class SessionRequestManager extends RequestCallback<SessionInfo> {

    private SessionSender requestHelper;

    private static SessionRequestManager instance;

    public static SessionRequestManager getInstance() {
        if (instance == null) {
            instance = new SessionRequestManager();
        }
        return instance;
    }

    private SessionRequestManager() {
        requestHelper = new SessionSender();
        // Set once in the constructor, so every sendRequest reuses the same sender and callback.
        requestHelper.setCallback(this);
    }

    public void sendRequest() {
        requestHelper.execute();
    }

    @Override
    public void onPrepare(RequestBuilder builder) {
        super.onPrepare(builder);

        SessionInfo request = new SessionInfo();
        request.installedApps = InstalledAppManager.getInstance().getInstalledApps(SdkContext.getInstance().getContext());
        builder.setBody(request);
    }

    @Override
    public void onSuccess(SessionInfo result, Request source, Object extra) {

    }

    @Override
    public void onFailure(SessionInfo result, Request source, ErrorCode error) {
        super.onFailure(result, source, error);
    }
}
