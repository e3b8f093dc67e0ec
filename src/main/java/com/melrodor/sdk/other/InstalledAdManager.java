/*
 * Keeps a stored list of ad apps (AdTask) that are still waiting to be installed, saved with
 * ListStore under a fixed key after each change. reloadAds drops entries whose package is already
 * installed at the same version. onAdInstalled removes the matching entry, reports the install,
 * may launch the app, deletes the package file and cancels its notification. PopupAdManager draws
 * from the list through pickRandomAd.
 */
package com.melrodor.sdk.other;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class InstalledAdManager {
    private static InstalledAdManager instance;
    private List<AdTask> installedAds = new ArrayList<AdTask>();

    private InstalledAdManager() {
        super();
    }

    public static synchronized InstalledAdManager getInstance() {
        if (instance == null) {
            instance = new InstalledAdManager();
        }
        return instance;
    }

    /**
     * The size is compared with the list held before loading, not with the loaded one. With 2
     * held, 3 stored and 1 removed, the sizes match and nothing is saved.
     */
    synchronized void reloadAds() {
        Context context = SdkContext.getInstance().getContext();
        int prevSize = installedAds.size();
        ListStore storage = new ListStore();
        installedAds = storage.load(context, "com.melrodor.sdk.popup.key.ads.install",
                AdTask.class);
        // 检查广告包是否已安装
        for (int i = installedAds.size() - 1; i >= 0; i--) {
            AdTask ad = installedAds.get(i);
            try {
                PackageInfo pi = context.getPackageManager()
                        .getPackageInfo(ad.appPackageName, PackageManager.GET_META_DATA);
                // Only an exact versionName match removes the entry. A different installed
                // version, or a package that is not found, keeps it.
                if (pi != null && TextUtils.equals(ad.appVersion, pi.versionName)) {
                    installedAds.remove(i);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        if (prevSize != installedAds.size()) {
            saveAds();
        }
    }

    public void onAdInstalled(String packageName) {
        AdTask ad = findAdByPackage(packageName);
        if (ad != null) {
            removeAdFromList(ad);

            // 安装成功 事件
            EventReporter.getInstance().addEvent(EventFactory.buildInstalledEvent(ad));

            // The app is launched, and the activation event sent, only when the autoOpen switch is
            // exactly 1; a failed launch skips the activation event.
            if (SdkContext.getInstance().getSwitches().autoOpen == 1) {
                try {
                    AppUtils.launchApp(SdkContext.getInstance().getContext(), packageName);
                    EventReporter.getInstance().addEvent(EventFactory.buildActivatedEvent(ad));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // The file delete and notification cancel share one try block, so an exception in
                // either is printed and does not reach the caller.
                new File(ad.filePath).delete();// delete package file
                NotificationManager nm = (NotificationManager) SdkContext.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification is cancelled by using the package name's hashCode as its id.
                nm.cancel(ad.appPackageName.hashCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeAdFromList(AdTask ad) {
        synchronized (installedAds) {
            installedAds.remove(ad);
        }
        saveAds();
    }

    public void removeAd(String packageName) {
        AdTask ad = findAdByPackage(packageName);
        if (ad != null) {
            removeAdFromList(ad);
        }
    }

    /**
     * Moves an ad to the end of the list, or appends it if it is absent; remove matches by equals.
     */
    void promoteAd(AdTask ad) {
        synchronized (installedAds) {
            installedAds.remove(ad);
            installedAds.add(ad);
        }
        saveAds();
    }

    public AdTask findAdByPackage(String packageName) {
        AdTask ad = null;
        synchronized (installedAds) {
            for (AdTask alreadyAd : installedAds) {
                // TextUtils.equals treats two nulls as equal, so a null package name finds an
                // entry whose package name is null.
                if (TextUtils.equals(packageName, alreadyAd.appPackageName)) {
                    ad = alreadyAd;
                    break;
                }
            }
        }
        return ad;
    }

    private synchronized void saveAds() {
        ListStore storage = new ListStore();
        if (installedAds != null) {
            storage.save(SdkContext.getInstance().getContext(), "com.melrodor.sdk.popup.key.ads.install", installedAds);
        }
    }

    /**
     * Draws a uniformly random entry, or returns null when the list is empty.
     */
    public AdTask pickRandomAd() {
        int size = installedAds.size();
        AdTask ad = null;
        if (size > 0) {
            ad = installedAds.get(new Random().nextInt(size));
        }
        return ad;
    }
}
