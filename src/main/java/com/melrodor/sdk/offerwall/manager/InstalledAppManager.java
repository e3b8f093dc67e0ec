/*
 * Keeps an in-memory list of the device's installed applications, built from PackageManager on
 * first request and then patched one package at a time. Every public method is synchronized on the
 * singleton, so building, lookups, adds and removes do not interleave. Each entry records name,
 * version, whether it is an unupdated system app, and whether it appears to carry this SDK. That
 * last flag is judged by the host's client id or by a declared receiver whose name contains the
 * state receiver's simple name. addApp and removeApp do nothing until the list exists.
 */
package com.melrodor.sdk.offerwall.manager;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.melrodor.sdk.offerwall.receiver.NccOfferWallStateReceiver;
import com.melrodor.sdk.other.InstalledApp;
import com.melrodor.sdk.other.SdkConfig;

import java.util.ArrayList;
import java.util.List;

public class InstalledAppManager {

    private static InstalledAppManager instance;
    /**
     * Lazily filled cache that stays null until getInstalledApps first runs.
     */
    private List<InstalledApp> installedApps;

    public synchronized static InstalledAppManager getInstance() {
        if (instance == null) {
            instance = new InstalledAppManager();
        }
        return instance;
    }

    private InstalledAppManager() {
    }

    public synchronized List<InstalledApp> getInstalledApps(Context context) {
        if (installedApps == null) {
            installedApps = new ArrayList<InstalledApp>();
        }
        // An empty list is rebuilt on every call, so a device where the query returns nothing is
        // queried again each time.
        if (installedApps.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            for (ApplicationInfo app : pm.getInstalledApplications(PackageManager.GET_META_DATA)) {
                InstalledApp entry = buildAppInfo(context, app, pm);
                // Only system apps that were never updated are marked; an updated system app keeps
                // systemApp at its default value.
                if (isOriginalSystemApp(app)) {
                    entry.systemApp = 1;
                }
                installedApps.add(entry);
            }
        }
        return installedApps;
    }

    /**
     * Returns the first entry whose package name matches exactly, or null. The lookup can trigger
     * the initial full scan.
     */
    public synchronized InstalledApp findApp(Context context, String packageName) {
        List<InstalledApp> apps = getInstalledApps(context);
        InstalledApp target = null;
        for (InstalledApp app : apps) {
            if (app.packageName.equals(packageName)) {
                target = app;
                break;
            }
        }
        return target;
    }

    private InstalledApp buildAppInfo(Context context, ApplicationInfo app, PackageManager pm) {
        InstalledApp entry = new InstalledApp();
        try {
            // Only the host's own entry carries its client id.
            if (app.packageName.equals(context.getPackageName())) {
                entry.clientId = SdkConfig.getInstance()
                        .getClientId();
            }
            // sdkInstalled starts at 1 only for the host's own package, and only when the config
            // already holds a client id.
            entry.sdkInstalled = (entry.clientId == null) ? 0 : 1;
            PackageInfo pi = pm.getPackageInfo(app.packageName, PackageManager.GET_RECEIVERS);

            entry.versionName = pi.versionName;
            entry.versionCode = pi.versionCode;
            entry.appName = pi.applicationInfo.loadLabel(pm)
                    .toString();
            entry.packageName = pi.applicationInfo.packageName;
            // An app that declares the offer wall state receiver also carries the SDK
            if (entry.sdkInstalled == 0 && pi.receivers != null) {
                for (ActivityInfo receiver : pi.receivers) {
                    if (receiver.name.contains(NccOfferWallStateReceiver.class.getSimpleName())) {
                        entry.sdkInstalled = 1;
                        break;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package has vanished, the entry is still returned with whatever fields were
            // set before the failure.
            e.printStackTrace();
        }
        return entry;
    }

    public synchronized boolean refreshApp(Context context, String packageName) {
        boolean result = false;
        // Succeeds only when an old entry was removed and a fresh one added. With no existing
        // entry, addApp is never reached and nothing is added.
        if (removeApp(packageName) && addApp(context, packageName)) {
            result = true;
        }
        return result;
    }

    public synchronized boolean addApp(Context context, String packageName) {
        boolean result = false;
        // Before the first full scan nothing is added, since that scan will include the package
        // anyway.
        if (installedApps != null) {
            PackageManager pm = context.getPackageManager();
            try {
                ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
                InstalledApp entry = buildAppInfo(context, app, pm);
                // contains relies on InstalledApp equality, which decides what counts as a
                // duplicate.
                if (!installedApps.contains(entry)) {
                    result = installedApps.add(entry);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public synchronized boolean removeApp(String packageName) {
        boolean result = false;
        if (installedApps != null) {
            for (InstalledApp app : installedApps) {
                if (app.packageName.equals(packageName)) {
                    // The loop breaks right after removing, so the list is not iterated again
                    // after it changes.
                    result = installedApps.remove(app);
                    break;
                }
            }
        }
        return result;
    }

    private boolean isOriginalSystemApp(ApplicationInfo app) {
        // Returns true only when FLAG_SYSTEM is set and FLAG_UPDATED_SYSTEM_APP is not. For
        // example, flags with both bits set give false.
        boolean isUpdateSystem = (app.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
        boolean isNotSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
        return !isUpdateSystem && !isNotSystem;
    }

}
