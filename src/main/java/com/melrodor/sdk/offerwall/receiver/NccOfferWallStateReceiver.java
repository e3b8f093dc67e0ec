/*
 * Handles system package broadcasts and the offer wall's STATE_CHANGE and CLEAR_NOTICE broadcasts,
 * each carrying the package as a package: data URI. Before routing by action it re-runs
 * OfferWallManager.init whenever the manager's state is 1. It then hands the package to
 * InstalledAppManager, InstallRecordStore or OfferWallDownloadManager.
 */
package com.melrodor.sdk.offerwall.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melrodor.sdk.offerwall.manager.InstallRecordStore;
import com.melrodor.sdk.offerwall.manager.InstalledAppManager;
import com.melrodor.sdk.offerwall.manager.OfferWallDownloadManager;
import com.melrodor.sdk.offerwall.manager.OfferWallManager;

/**
 * Package changes and the offer wall's own notices: keeps the installed-app list and the install
 * records current.
 */
public class NccOfferWallStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // The package is the data string without its prefix: "package:com.example.app" gives
        // "com.example.app".
        String packageName = intent.getDataString().substring("package:".length());

        // This runs before the empty-package check, so even a broadcast with no package can
        // restart the manager.
        if (OfferWallManager.getInstance().getState() == 1) {
            OfferWallManager.getInstance().init(context);
        }

        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // Added and replaced both count as an install for the records; replaced refreshes the
        // existing app entry instead of adding one.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            InstalledAppManager.getInstance().addApp(context, packageName);
            InstallRecordStore.getInstance().onAppInstalled(packageName);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            InstalledAppManager.getInstance().refreshApp(context, packageName);
            InstallRecordStore.getInstance().onAppInstalled(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            InstalledAppManager.getInstance().removeApp(packageName);
        } else if ("com.melrodor.sdk.offerwall.action.STATE_CHANGE".equals(action)) {
            String type = intent.getStringExtra("com.melrodor.sdk.offerwall.extra.receive.action.type");
            String sender = intent.getStringExtra("com.melrodor.sdk.offerwall.extra.sender.packagename");
            // A tapped install notice launches the app only when this app sent it.
            if ("com.melrodor.sdk.offerwall.extra.install.app".equals(type)) {
                if (context.getPackageName().equals(sender)) {
                    OfferWallDownloadManager.getInstance().launchApp(context, packageName);
                }
            } else if ("com.melrodor.sdk.offerwall.extra.remove.app".equals(type)) {
                // A remove notice discards the record only when it came from another app.
                if (!context.getPackageName().equals(sender)) {
                    InstallRecordStore.getInstance().discardRecord(packageName);
                }
            }
        } else if ("com.melrodor.sdk.offerwall.action.CLEAR_NOTICE".equals(action)) {
            // A cleared notice hands the package to notifyInstallReady.
            OfferWallDownloadManager.getInstance().notifyInstallReady(context, packageName);
        }
    }
}
