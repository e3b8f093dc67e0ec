/*
 * Handles system package broadcasts and two SDK actions, with the package name always taken from
 * the intent's data URI. Adds and replacements update InstalledAppManager and tell
 * InstalledAdManager that an ad app was installed, while removals update only InstalledAppManager.
 * STATE_CHANGE intents show an install notice only when this app sent them, and drop an installed
 * ad only when another app sent them. CLEAR_NOTICE clears the notice for that package. Before any
 * of this, PopupController is initialized again when its state is 1.
 */
package com.melrodor.sdk.popup.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.melrodor.sdk.offerwall.manager.InstalledAppManager;
import com.melrodor.sdk.other.AppNoticeManager;
import com.melrodor.sdk.other.InstalledAdManager;
import com.melrodor.sdk.other.PopupController;

public class NccPopupStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (null != intent) {
            
            final String action = intent.getAction();
            // 去掉 "package:" 前缀
            final String packageName = intent.getDataString().substring(8);
            
            // This check runs for every intent, before the action is looked at and even when the
            // package name is empty.
            if (PopupController.getInstance().getState() == 1) {
                PopupController.getInstance().init(context);
            }
            
            if (!TextUtils.isEmpty(packageName)) {
                if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    InstalledAppManager.getInstance().addApp(context, packageName);
                    InstalledAdManager.getInstance().onAdInstalled(packageName);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    InstalledAppManager.getInstance().refreshApp(context, packageName);
                    InstalledAdManager.getInstance().onAdInstalled(packageName);
                } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                    InstalledAppManager.getInstance().removeApp(packageName);
                } else if ("com.melrodor.sdk.popup.action.STATE_CHANGE".equals(action)) {
                    String type = intent.getStringExtra("com.melrodor.sdk.popup.extra.receive.action.type");
                    String senderPkg = intent.getStringExtra("com.melrodor.sdk.popup.extra.sender.packagename");
                    if ("com.melrodor.sdk.popup.extra.install.app".equals(type)) {
                        // Only a notice sent by this same app is shown, so one broadcast does not
                        // show a notice in every app that has this receiver.
                        if (context.getPackageName().equals(senderPkg)) {
                            AppNoticeManager.getInstance().showNotice(context, packageName);
                        }
                    } else if ("com.melrodor.sdk.popup.extra.remove.app".equals(type)) {
                        // The reverse rule: the ad record is dropped only when another app sent
                        // the removal, never when this app sent it.
                        if (!context.getPackageName().equals(senderPkg)) {
                            InstalledAdManager.getInstance().removeAd(packageName);
                        }
                    }
                } else if ("com.melrodor.sdk.popup.action.CLEAR_NOTICE".equals(action)) {
                    AppNoticeManager.getInstance().clearNotice(context, packageName);
                }
            }
        }
    }
    

}
