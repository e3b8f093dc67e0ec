package com.melrodor.sdk.offerwall.manager;

import android.util.Log;

import com.melrodor.sdk.other.ClientIdRequest;
import com.melrodor.sdk.other.ClientIdResponse;
import com.melrodor.sdk.other.RequestHandler;
import com.melrodor.sdk.other.RequestResult;
import com.melrodor.sdk.other.RequestStatus;
import com.melrodor.sdk.other.SdkConfig;

public class PlatformRequestCallback extends RequestHandler<ClientIdResponse> {

    private static PlatformRequestCallback instance;

    private ClientIdRequest requestClient = new ClientIdRequest();

    public static PlatformRequestCallback getInstance() {
        if (instance == null) {
            instance = new PlatformRequestCallback();
        }
        return instance;
    }

    private PlatformRequestCallback() {
        requestClient.setHandler(this);
    }

    public void start() {
        requestClient.execute();
    }

    @Override
    public Object onResponse(ClientIdResponse t, RequestResult result) {
        if (result.getStatus() == RequestStatus.SUCCESS) {
            saveResponse(t);
        }
        InstalledAppManager.getInstance()
                .getInstalledApps(SdkConfig.getInstance()
                        .getContext());
        return super.onResponse(t, result);
    }

    @Override
    public void onSuccess(ClientIdResponse t, RequestResult result, Object resultData) {
    }

    @Override
    public void onFailure(ClientIdResponse t, RequestResult result, RequestStatus state) {
        Log.e("错误", "请求Client ID错误!" + result.getStatus().description);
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
                    .setTimeOffset(t.serverTime.longValue() - (System.currentTimeMillis() / 1000));
            EventQueue.getInstance()
                    .releasePendingEvents();
        }
        SdkConfig.getInstance()
                .setServerExtras(t.serverExtras);
        if (t.requestSession != null && t.requestSession.intValue() == 1) {
            SessionRequestManager.getInstance()
                    .sendRequest();
        }
    }

    public void saveUserId(ClientIdResponse t) {
        SdkConfig.getInstance()
                .saveUserId(SdkConfig.getInstance()
                        .getContext(), t.userId);
    }

    public void storeDeviceInfo(RequestResult result) {
        SdkConfig.getInstance()
                .saveUserId(SdkConfig.getInstance()
                        .getContext(), SdkConfig.getInstance()
                        .getUserId());
    }

    public void logPlatformIdError(RequestResult result) {
        Log.e("错误", "PLATFORM ID错误，请检查配置文件");
    }

    public void logClientIdError(RequestResult result) {
        Log.e("错误", "请求Client ID错误！" + result.getStatus().description);
    }
}
