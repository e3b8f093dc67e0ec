package com.melrodor.sdk.smartbanner.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melrodor.sdk.smartbanner.manager.BannerRecordManager;
import com.melrodor.sdk.smartbanner.manager.DownloadManager;
import com.melrodor.sdk.smartbanner.manager.InstalledAppList;
import com.melrodor.sdk.smartbanner.manager.SmartBannerManager;

public class NccSmartBannerStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        String dataString = intent.getDataString();
        String packageName = dataString.substring("package:".length());

        if (SmartBannerManager.getInstance().getState() == 1) {
            SmartBannerManager.getInstance().initialize(context);
        }

        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            InstalledAppList.getInstance().addApp(context, packageName);
            BannerRecordManager.getInstance().recordPackage(packageName);
        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            InstalledAppList.getInstance().refreshApp(context, packageName);
            BannerRecordManager.getInstance().recordPackage(packageName);
        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            InstalledAppList.getInstance().removeApp(packageName);
        } else if ("com.melrodor.sdk.smartbanner.action.STATE_CHANGE".equals(action)) {
            String receiveActionType = intent.getStringExtra("com.melrodor.sdk.smartbanner.extra.receive.action.type");
            String senderPackageName = intent.getStringExtra("com.melrodor.sdk.smartbanner.extra.sender.packagename");

            if ("com.melrodor.sdk.smartbanner.extra.install.app".equals(receiveActionType)) {
                if (context.getPackageName().equals(senderPackageName)) {
                    DownloadManager.getInstance().openOrInstall(context, packageName);
                }
            } else if ("com.melrodor.sdk.smartbanner.extra.remove.app".equals(receiveActionType)) {
                if (!context.getPackageName().equals(senderPackageName)) {
                    BannerRecordManager.getInstance().removeRecord(packageName);
                }
            }
        } else if ("com.melrodor.sdk.smartbanner.action.CLEAR_NOTICE".equals(action)) {
            DownloadManager.getInstance().downloadIfKnown(context, packageName);
        }
    }
}
