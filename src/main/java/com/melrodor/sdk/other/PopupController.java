package com.melrodor.sdk.other;

import android.content.Context;

/**
 * The popup's counterpart of OfferWallManager: starts the shared core for the popup, times its
 * session and reports the last one's duration on the next init.
 */
public class PopupController {

    // 1 = not initialized, 2 = initializing, 3 = initialized
    private int state = 1;

    private static PopupController instance;

    /** the host's version code, kept current by ConfigChangeHandler */
    int appVersionCode;

    private ConnectivityListener configHandler = new ConfigChangeHandler(this);

    private long sessionStartTime;

    private boolean sessionRestorable;

    public static synchronized PopupController getInstance() {
        if (instance == null) {
            instance = new PopupController();
        }
        return instance;
    }

    public void init(Context context) {
        appVersionCode = AppUtils.getVersionCode(context);

        if (state == 1) {
            state = 2;
            sessionStartTime = System.currentTimeMillis();
            SdkContext.getInstance().init(context);

            ConfigFetchTask.getInstance().load();
            EventReporter.getInstance().loadCachedEvents();
            InstalledAdManager.getInstance().reloadAds();

            // true only after destroy ran in this process with an unchanged version code
            if (sessionRestorable) {
                sessionRestorable = false;
                int duration = 0;
                try {
                    duration = Integer.valueOf(PrefUtils.getString(context, "com.melrodor.sdk.popup.default", "_key_pld"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventReporter.getInstance().addEvent(EventFactory.buildLaunchDurationEvent(duration));
            }
            state = 3;
        }

        ConnectivityMonitor.getInstance().register(context.getApplicationContext());
        ConnectivityMonitor.getInstance().addListener(configHandler);
    }

    public int getState() {
        return state;
    }

    /**
     * True once init has run; prepare and open need it.
     */
    public boolean isInitialized() {
        return state == 3;
    }

    /**
     * Flushes pending events and stores the session's duration while the version code is
     * unchanged.
     */
    public void destroy(Context context) {
        ConnectivityMonitor.getInstance().unregister(context);
        EventReporter.getInstance().flushEvents();

        sessionRestorable = appVersionCode == AppUtils.getVersionCode(context);
        if (sessionRestorable) {
            PrefUtils.putString(context, "com.melrodor.sdk.popup.default", "_key_pld",
                    String.valueOf(System.currentTimeMillis() - sessionStartTime));
        }
        SdkContext.getInstance().release(context);
        state = 1;
    }
}
