/*
 * Turns package broadcasts and SDK-specific actions into updates of installed-app tracking and
 * install records for the package named in the intent's data URI. Before dispatching, it
 * initializes the offer wall manager whenever that manager's state reads 1. Added or replaced
 * packages refresh the app list and record the install, and removals drop the app. The
 * state-change action launches or discards depending on who sent it.
 */
package com.melrodor.sdk.smartbanner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melrodor.sdk.offerwall.manager.InstallRecordStore;
import com.melrodor.sdk.offerwall.manager.InstalledAppManager;
import com.melrodor.sdk.offerwall.manager.OfferWallDownloadManager;
import com.melrodor.sdk.offerwall.manager.OfferWallManager;

public class NccSmartBannerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();
        // Strips the URI scheme prefix, so "package:com.example.app" yields "com.example.app".
        String packageName = dataString.substring("package:".length());

        // Runs before the empty-name check, so even broadcasts without a package name can trigger
        // initialization.
        if (OfferWallManager.getInstance().getState() == 1) {
            OfferWallManager.getInstance().init(context);
        }

        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        // Added and replaced both mark the install in the record store; removal leaves the record
        // untouched.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            InstalledAppManager.getInstance().addApp(context, packageName);
            InstallRecordStore.getInstance().onAppInstalled(packageName);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            InstalledAppManager.getInstance().refreshApp(context, packageName);
            InstallRecordStore.getInstance().onAppInstalled(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            InstalledAppManager.getInstance().removeApp(packageName);
        } else if ("com.melrodor.sdk.smartbanner.action.STATE_CHANGE".equals(action)) {
            String receiveActionType = intent.getStringExtra("com.melrodor.sdk.smartbanner.extra.receive.action.type");
            String senderPackageName = intent.getStringExtra("com.melrodor.sdk.smartbanner.extra.sender.packagename");

            if ("com.melrodor.sdk.smartbanner.extra.install.app".equals(receiveActionType)) {
                // Launches only when this same app sent the broadcast.
                if (context.getPackageName().equals(senderPackageName)) {
                    OfferWallDownloadManager.getInstance().launchApp(context, packageName);
                }
            } else if ("com.melrodor.sdk.smartbanner.extra.remove.app".equals(receiveActionType)) {
                // Discards only when another app sent it, the opposite test from the install
                // branch.
                if (!context.getPackageName().equals(senderPackageName)) {
                    InstallRecordStore.getInstance().discardRecord(packageName);
                }
            }
        } else if ("com.melrodor.sdk.smartbanner.action.CLEAR_NOTICE".equals(action)) {
            OfferWallDownloadManager.getInstance().notifyInstallReady(context, packageName);
        }
    }
}
