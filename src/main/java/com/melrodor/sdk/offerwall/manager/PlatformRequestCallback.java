/*
 * Requests a client id and, on success, stores the server's configuration, time offset, extras and
 * user id in SdkConfig. start executes the single shared ClientIdRequest, whose callback is this
 * singleton. Whatever the status, onResponse then builds the installed-app list if it is empty, so
 * a list built there sees any client id just stored.
 */
package com.melrodor.sdk.offerwall.manager;

import android.util.Log;

import com.melrodor.sdk.other.ClientIdRequest;
import com.melrodor.sdk.other.ClientIdResponse;
import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.RequestCallback;
import com.melrodor.sdk.other.SdkConfig;

public class PlatformRequestCallback extends RequestCallback<ClientIdResponse> {

    private static PlatformRequestCallback instance;

    private ClientIdRequest requestClient = new ClientIdRequest();

    public static PlatformRequestCallback getInstance() {
        if (instance == null) {
            instance = new PlatformRequestCallback();
        }
        return instance;
    }

    private PlatformRequestCallback() {
        requestClient.setCallback(this);
    }

    public void start() {
        requestClient.execute();
    }

    @Override
    public Object onResponse(ClientIdResponse t, Request result) {
        // Only a SUCCESS status stores anything; other statuses still reach the app-list build and
        // the superclass.
        if (result.getStatus() == ErrorCode.SUCCESS) {
            saveResponse(t);
            saveUserId(t);
        }
        InstalledAppManager.getInstance()
                .getInstalledApps(SdkConfig.getInstance()
                        .getContext());
        return super.onResponse(t, result);
    }

    @Override
    public void onSuccess(ClientIdResponse t, Request result, Object resultData) {
    }

    @Override
    public void onFailure(ClientIdResponse t, Request result, ErrorCode state) {
        // A refused platform id logs an extra configuration message before the general error.
        if (state == ErrorCode.PLATFORM_ID_REFUSED) {
            logPlatformIdError(result);
        }
        Log.e("错误", "请求Client ID错误!" + result.getStatus().message);
        super.onFailure(t, result, state);
    }

    public void saveResponse(ClientIdResponse t) {
        SdkConfig.getInstance()
                .setClientId(t.clientId);
        SdkConfig.getInstance()
                .setServerConfig(t.serverConfig);
        SdkConfig.getInstance()
                .setServerOptions(t.serverOptions);
        if (t.serverTime != null) {
            // Server time is in seconds; keep the offset to the local clock
            SdkConfig.getInstance()
                    .setTimeOffset(t.serverTime - (System.currentTimeMillis() / 1000));
            // Pending events are released only when the response carried a server time, right
            // after the offset is stored.
            EventQueue.getInstance()
                    .releasePendingEvents();
        }
        SdkConfig.getInstance()
                .setServerExtras(t.serverExtras);
        // A session request is sent only when requestSession is exactly 1; null or any other value
        // skips it.
        if (t.requestSession != null && t.requestSession == 1) {
            SessionRequestManager.getInstance()
                    .sendRequest();
        }
    }

    public void saveUserId(ClientIdResponse t) {
        SdkConfig.getInstance()
                .saveUserId(SdkConfig.getInstance()
                        .getContext(), t.userId);
    }

    /**
     * Saves the user id SdkConfig already holds again; the request argument is not used.
     */
    public void storeDeviceInfo(Request result) {
        SdkConfig.getInstance()
                .saveUserId(SdkConfig.getInstance()
                        .getContext(), SdkConfig.getInstance()
                        .getUserId());
    }

    public void logPlatformIdError(Request result) {
        Log.e("错误", "PLATFORM ID错误，请检查配置文件");
    }

    public void logClientIdError(Request result) {
        Log.e("错误", "请求Client ID错误！" + result.getStatus().message);
    }
}
