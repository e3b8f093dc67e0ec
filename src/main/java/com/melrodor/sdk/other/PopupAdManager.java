/*
 * Singleton that runs the popup ad lifecycle through an int state. fetchAd moves it to PREPARING.
 * It becomes PREPARED once an ad with a loaded picture is held, and LOADED when a request ends
 * without one. destroy sets DESTROYED, which AdFetchCallback and startPopupActivity honour. loadAd
 * and prepareAd take an ad either from InstalledAdManager's stored list or from a network request,
 * where AdFetchCallback fills currentAd. showAd starts NccPopupActivity only when an ad is
 * prepared. takeAd hands the ad over and starts loading the next one. Each refused case reports an
 * ErrorCode code and message to the listener.
 */
package com.melrodor.sdk.other;

import android.content.Context;
import android.content.Intent;

import com.melrodor.sdk.popup.NccPopupActivity;
import com.melrodor.sdk.popup.NccPopupClickListener;
import com.melrodor.sdk.popup.NccPopupListener;

import java.util.Random;

public class PopupAdManager {
    private static PopupAdManager instance;
    /**
     * Volatile, so that writes made through AdFetchCallback and reads in the unsynchronized takeAd
     * and prepareAd see the latest value.
     */
    volatile int state = ADSTATE_UNPREPARED;
    /**
     * The ad being prepared or ready to show. It is set by fetchAd and AdFetchCallback.onResponse
     * and cleared by takeAd.
     */
    AdTask currentAd;
    private NccPopupListener<Void> popupListener;
    private NccPopupClickListener clickListener;

    private boolean closeableOnBackPressed;

    public static synchronized PopupAdManager getInstance() {
        if (instance == null) {
            instance = new PopupAdManager();
        }
        return instance;
    }

    private PopupAdManager() {
        super();
    }

    /**
     * Every init turns closing on back press off again, so callers must set it again after init.
     */
    public synchronized void init(Context applicationContext) {
        closeableOnBackPressed = false;
        PopupController.getInstance().init(applicationContext);
    }

    public boolean isInitialized() {
        return PopupController.getInstance().isInitialized();
    }

    public void setCloseableOnBackPressed(boolean closeableOnBackPressed) {
        this.closeableOnBackPressed = closeableOnBackPressed;
    }

    public boolean isCloseableOnBackPressed() {
        return closeableOnBackPressed;
    }

    public void setPopupListener(NccPopupListener<Void> listener) {
        this.popupListener = listener;
    }

    public NccPopupListener<Void> getPopupListener() {
        return popupListener;
    }

    public NccPopupClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(NccPopupClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Unlike prepareAd, this reports an ad that is already prepared as the PREPARED error rather
     * than as success, and it checks the ad switch before fetching.
     */
    public synchronized void loadAd(NccPopupListener<Void> listener) {
        if (state == ADSTATE_PREPARING) {
            if (listener != null) {
                listener.onError(ErrorCode.PREPARING.code, ErrorCode.PREPARING.message);
            }
        } else if (state == ADSTATE_PREPARED && currentAd != null) {
            if (listener != null) {
                listener.onError(ErrorCode.PREPARED.code, ErrorCode.PREPARED.message);
            }
        } else {
            if (SdkContext.getInstance().getSwitches().adSwitch == 0) {
                if (listener != null) {
                    listener.onError(ErrorCode.AD_SWITCH_CLOSE.code, ErrorCode.AD_SWITCH_CLOSE.message);
                }
            } else {
                fetchAd(listener);
            }
        }
    }
    /**
     * nextInt(10) returns 0 through 9, and values 0, 1 and 2 pick a stored ad, so about 3 calls in
     * 10 try the installed list first.
     */
    private synchronized void fetchAd(NccPopupListener<Void> listener) {
        state = ADSTATE_PREPARING;
        boolean needRequest = true;
        //按概率从安装列表中获取广告
        if (new Random().nextInt(10) < 3) {
            currentAd = InstalledAdManager.getInstance().pickRandomAd();
            if (currentAd != null) {
                needRequest = false;
            }
        }

        if (!needRequest && state != ADSTATE_DESTROYED && currentAd != null) {
            //资源是否都下载完成
            currentAd.iconBitmap = ImageLoader.getInstance().loadBitmap(currentAd.appIconUrl, false);
            currentAd.adBitmap = ImageLoader.getInstance().loadBitmap(currentAd.pictureUrl, false);

            // When the stored ad's picture is missing, the state stays PREPARING and no callback
            // fires here. The request below then reports through AdFetchCallback.
            if (currentAd.adBitmap != null) {
                state = ADSTATE_PREPARED;
                if (listener != null) {
                    listener.onSucceed(null);
                }
            }
        }

        // A stored ad with a loaded picture has already succeeded, so no request is sent. Every
        // other path asks the network for AD_COUNT ads.
        if (needRequest || state != ADSTATE_PREPARED) {// 本地广告不够，从请求广告
            requestAd(0, AD_COUNT, listener);
        }
    }

    private void requestAd(int type, int count, NccPopupListener<Void> listener) {
        AdRequestTask adRequestTask = new AdRequestTask(type, count);
        adRequestTask.setCallback(new AdFetchCallback(this, listener));
        adRequestTask.execute();
    }

    //----------------------------show ad--------------------------------
    public synchronized void showAd(Context context, NccPopupListener<Void> listener) {
        // The config check runs on every call. While the config is not ready, the listener goes to
        // requestConfig instead and no ad is shown.
        SdkContext.getInstance().requestConfig(false,null);
        if (SdkContext.getInstance().isReady()){
            if (SdkContext.getInstance().getSwitches().adSwitch == 0) {
                if (listener != null) {
                    listener.onError(ErrorCode.AD_SWITCH_CLOSE.code, ErrorCode.AD_SWITCH_CLOSE.message);
                }
            } else if (!NetworkUtils.isConnected(context)) {
                if (listener != null) {
                    listener.onError(ErrorCode.NETWORK_DISCONNECTED.code, ErrorCode.NETWORK_DISCONNECTED.message);
                }
            } else if (state == ADSTATE_PREPARING) {
                if (listener != null) {
                    listener.onError(ErrorCode.PREPARING.code, ErrorCode.PREPARING.message);
                }
            } else if (state == ADSTATE_PREPARED && currentAd != null) {
                // The activity is started before onSucceed, so success means the start was
                // requested, not that the popup is visible.
                startPopupActivity(context);
                if (listener != null) {
                    listener.onSucceed(null);
                }
            } else {
                if (listener != null) {
                    listener.onError(ErrorCode.UNPREPARED.code, ErrorCode.UNPREPARED.message);
                }
            }
        }else{
            SdkContext.getInstance().requestConfig(true,listener);
        }
    }


    private synchronized void startPopupActivity(Context context) {
        if (state != ADSTATE_DESTROYED) {
            Intent intent = new Intent(context, NccPopupActivity.class);
            // NEW_TASK allows starting from a non-activity context, such as the application
            // context. SINGLE_TOP reuses the popup if it is already on top instead of stacking a
            // second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the prepared ad and then loads the next one with no listener. In PREPARING or
     * DESTROYED it returns null and starts nothing. In UNPREPARED or LOADED it returns null but
     * starts a load.
     */
    public AdTask takeAd() {
        AdTask ad = null;
        if (state == ADSTATE_PREPARED) {
            ad = currentAd;
            currentAd = null;
            state = ADSTATE_UNPREPARED;
            loadAd(null);
        } else if (state == ADSTATE_UNPREPARED || state == ADSTATE_LOADED) {
            loadAd(null);
        }
        return ad;
    }

    /**
     * Unlike loadAd, this reports an already prepared ad as success, skips the ad-switch check and
     * holds no lock itself.
     */
    public void prepareAd(NccPopupListener<Void> listener) {
        if (state == ADSTATE_PREPARING) {
            if (listener != null) {
                listener.onError(ErrorCode.PREPARING.code, ErrorCode.PREPARING.message);
            }
        } else if (state == ADSTATE_PREPARED && currentAd != null) {
            if (listener != null) {
                listener.onSucceed(null);
            }
        } else {
            fetchAd(listener);
        }
    }


    public synchronized void sendCloseBroadcast(Context context) {
        // Sends a broadcast with this fixed action to whatever receivers listen for it.
        Intent intent = new Intent("com.lostip.sdk.popup.action.close");
        context.sendBroadcast(intent);
    }

    public synchronized void destroy(Context context) {
        // After this, AdFetchCallback ignores replies and startPopupActivity does nothing. The
        // popup listener is dropped, but the click listener is kept.
        state = ADSTATE_DESTROYED;
        PopupController.getInstance().destroy(context);
        popupListener = null;
    }

    /**
     * The state values are only compared for equality; their order carries no meaning.
     */
    static final int ADSTATE_UNPREPARED = 1;
    static final int ADSTATE_PREPARING = 2;
    static final int ADSTATE_PREPARED = 3;
    static final int ADSTATE_LOADED = 4;
    static final int ADSTATE_DESTROYED = 5;
    /**
     * Passed as the count to each AdRequestTask, so one ad is asked for per request.
     */
    private static final int AD_COUNT = 1;

}
