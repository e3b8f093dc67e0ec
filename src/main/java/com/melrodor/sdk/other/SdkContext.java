package com.melrodor.sdk.other;

import android.content.Context;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.offerwall.manager.PendingActivationRequester;
import com.melrodor.sdk.popup.NccPopupListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * State both modules share: the context, the server's switches and the states of the ad tasks
 * that go out with each ad request.
 */
public class SdkContext {

    private static SdkContext instance;

    private final Map<String, Integer> taskStates = new LinkedHashMap<String, Integer>();

    public static synchronized SdkContext getInstance() {
        if (instance == null) {
            instance = new SdkContext();
        }
        return instance;
    }

    private SdkContext() {
    }

    public void init(Context context) {
        SdkConfig.getInstance().setContext(context);
    }

    public Context getContext() {
        return SdkConfig.getInstance().getContext();
    }

    public ServerConfig getSwitches() {
        return SdkConfig.getInstance().getPopupConfig();
    }

    public String getUserId() {
        return SdkConfig.getInstance().getUserId();
    }

    /**
     * True once the server has sent a config.
     */
    public boolean isReady() {
        return SdkConfig.getInstance().getServerConfig() != null;
    }

    /**
     * Asks the server for its config. Without force, only a config already held is refreshed.
     * The listener hears of the outcome with a null result.
     */
    public void requestConfig(boolean force, final NccPopupListener<?> listener) {
        if (!force && !isReady()) {
            return;
        }
        PendingActivationRequester.getInstance().request(new NccOfferWallListener<ServerConfig>() {
            @Override
            public void onSucceed(ServerConfig data) {
                if (listener != null) {
                    listener.onSucceed(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (listener != null) {
                    listener.onError(errorCode, errorMsg);
                }
            }
        });
    }

    public void updateServerConfig(ServerConfig config) {
        SdkConfig.getInstance().setServerConfig(config);
    }

    /**
     * Forgets the task states, so the next session's ad requests start with none.
     */
    public void release(Context context) {
        synchronized (taskStates) {
            taskStates.clear();
        }
    }

    /**
     * Marks an ad task as fetched (done false) or as shown to its end (done true).
     */
    public void setTaskState(String taskId, boolean done) {
        synchronized (taskStates) {
            taskStates.put(taskId, done ? 1 : 0);
        }
    }

    List<AdItem> getTaskStates() {
        List<AdItem> items = new ArrayList<AdItem>();
        synchronized (taskStates) {
            for (Map.Entry<String, Integer> entry : taskStates.entrySet()) {
                AdItem item = new AdItem();
                item.taskId = entry.getKey();
                item.state = entry.getValue();
                items.add(item);
            }
        }
        return items;
    }
}
