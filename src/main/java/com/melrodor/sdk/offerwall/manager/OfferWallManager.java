/*
 * Entry point of the offer wall. init brings up the shared SDK state once per release cycle, loads
 * persisted events and install records, and wires the network monitor, download manager and
 * event-queue listener. showOfferWall checks readiness and the switch before showing the dialog,
 * and release tears down and records the session length. That stored length is sent as a
 * launch-duration event by the next init of this same instance, and only if the app's version code
 * did not change in between.
 */
package com.melrodor.sdk.offerwall.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.other.AppUtils;
import com.melrodor.sdk.other.CacheManager;
import com.melrodor.sdk.other.Logger;
import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.OfferWallDialog;
import com.melrodor.sdk.other.PrefUtils;
import com.melrodor.sdk.other.SdkContext;

public class OfferWallManager {

    // 1 = not initialized, 2 = initializing, 3 = initialized
    private int state = 1;

    private static OfferWallManager instance;

    private NccOfferWallListener<Void> callback;

    NccOfferWallListener<Void> activationCallback;

    private ConnectivityListener configListener = new ConfigChangeListener(this);

    private long sessionStartTime;

    private boolean sessionRestorable;

    private EventListener reportListener = new ActivationWatcher(this);

    int appVersionCode;

    public static OfferWallManager getInstance() {
        if (instance == null) {
            instance = new OfferWallManager();
        }
        return instance;
    }

    public void init(Context context) {
        Logger.setEnabled(false);
        // Read on every call, even when already initialized, so release() compares against the
        // version seen at the latest init or configuration change.
        appVersionCode = AppUtils.getVersionCode(context);

        if (state == 1) {
            state = 2;
            sessionStartTime = System.currentTimeMillis();
            SdkContext.getInstance().init(context);

            PlatformRequestCallback.getInstance().start();
            CacheManager.getInstance().init(context, "com.melrodor.sdk.offerwall/cache");
            CacheManager.getInstance().setEnabled(false);
            loadPendingData(context);

            // True only after an earlier release() in this process saw an unchanged version code,
            // because the flag lives in this instance.
            if (sessionRestorable) {
                sessionRestorable = false;
                // duration of the previous session, stored by release()
                int duration = 0;
                try {
                    // If parsing throws, duration stays 0 and the event still goes out with 0.
                    duration = Integer.valueOf(PrefUtils.getString(context, "com.melrodor.sdk.offerwall.default", "_key_owld"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventQueue.getInstance().addEvent(EventFactory.buildLaunchDurationEvent(duration));
            }
            // Set only after every start-up step has returned, so state 2 is visible only while
            // they run.
            state = 3;
        }

        // These registrations run on every init call, not only the first; the event queue's
        // addListener skips a listener that is already present.
        NetworkMonitor.getInstance().register(context.getApplicationContext());
        NetworkMonitor.getInstance().addListener(configListener);
        OfferWallDownloadManager.getInstance().register();
        EventQueue.getInstance().addListener(reportListener);
    }

    private void loadPendingData(Context context) {
        EventQueue.getInstance().loadPersistedEvents();
        InstallRecordStore.getInstance().reloadRecords();
    }

    public void showOfferWall(Activity context, NccOfferWallListener<Void> callback) {
        if (SdkContext.getInstance().isReady()) {
            if (SdkContext.getInstance().getSwitches().offerWallEnabled == 1) {
                // If building or showing the dialog throws, the callback gets onError instead.
                try {
                    OfferWallDialog wall = new OfferWallDialog(context);
                    wall.show();
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(ErrorCode.SHOW_FAILED.code, ErrorCode.getMessage(ErrorCode.SHOW_FAILED));
                    }
                    return;
                }

                if (callback != null) {
                    callback.onSucceed(null);
                }
            } else {
                if (callback != null) {
                    callback.onError(ErrorCode.AD_SWITCH_CLOSE.code, ErrorCode.getMessage(ErrorCode.AD_SWITCH_CLOSE));
                }
            }
        } else {
            // When the SDK is not ready, the callback is handed to the config request instead of
            // being answered here.
            SdkContext.getInstance().requestConfig(true, callback);
        }
    }

    public void release(Context context) {
        NetworkMonitor.getInstance().unregister(context);
        EventQueue.getInstance().removeListener(reportListener);
        // Flushed after the watcher is removed, so activation events in this last batch do not
        // start the activation request.
        EventQueue.getInstance().flushPendingEvents();

        // Example: a session started at 1,000 ms and released at 61,000 ms stores "60000" under
        // _key_owld. If the version code changed, nothing is stored and the next init sends no
        // duration event.
        if (appVersionCode == AppUtils.getVersionCode(context)) {
            sessionRestorable = true;
            PrefUtils.putString(context, "com.melrodor.sdk.offerwall.default", "_key_owld",
                    String.valueOf(System.currentTimeMillis() - sessionStartTime));
            SdkContext.getInstance().requestConfig(false, null);
        } else {
            sessionRestorable = false;
        }
        SdkContext.getInstance().release(context);
        state = 1;
    }

    public void sendCloseBroadcast(Context context) {
        Intent intent = new Intent("com.melrodor.sdk.offerwall.action.close");
        context.sendBroadcast(intent);
    }

    public void setCallback(NccOfferWallListener<Void> callback) {
        this.callback = callback;
    }

    public NccOfferWallListener<Void> getCallback() {
        return callback;
    }

    public void setActivationCallback(NccOfferWallListener<Void> activationCallback) {
        this.activationCallback = activationCallback;
    }

    public int getState() {
        return state;
    }
}
