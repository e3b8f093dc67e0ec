package com.melrodor.sdk.other;

import android.content.Context;

/**
 * Process-wide values of the SDK: the host's platform id, what the server sent with the client id
 * and the application context.
 */
public class SdkConfig {

    private static final String PREFS = "com.melrodor.sdk.default";

    private static SdkConfig instance;

    private Context context;
    private String platformId;
    private String clientId;
    private String userId;
    /** server seconds minus local seconds */
    private long timeOffset;
    private ServerConfig serverConfig;
    private String serverOptions;
    private String serverExtras;

    public static synchronized SdkConfig getInstance() {
        if (instance == null) {
            instance = new SdkConfig();
        }
        return instance;
    }

    private SdkConfig() {
    }

    /**
     * Also reads back the user id stored by saveUserId.
     */
    public void setContext(Context context) {
        this.context = context.getApplicationContext();
        if (userId == null) {
            userId = PrefUtils.getString(this.context, PREFS, "user_id");
        }
    }

    public Context getContext() {
        return context;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getUserId() {
        return userId;
    }

    public void saveUserId(Context context, String userId) {
        this.userId = userId;
        PrefUtils.putString(context, PREFS, "user_id", userId);
    }

    /**
     * Once the offset is known, the popup's pending events are stamped again with it.
     */
    public void setTimeOffset(long timeOffset) {
        this.timeOffset = timeOffset;
        EventReporter.getInstance().dispatchPending();
    }

    public long getTimeOffset() {
        return timeOffset;
    }

    public void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * Null until the server has sent a config.
     */
    public ServerConfig getServerConfig() {
        return serverConfig;
    }

    public void setServerOptions(String serverOptions) {
        this.serverOptions = serverOptions;
    }

    public void setServerExtras(String serverExtras) {
        this.serverExtras = serverExtras;
    }

    /**
     * The server's config, or the defaults while none has come.
     */
    public ServerConfig getPopupConfig() {
        ServerConfig config = serverConfig;
        return config != null ? config : new ServerConfig();
    }
}
