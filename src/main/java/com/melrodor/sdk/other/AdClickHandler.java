package com.melrodor.sdk.other;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Opens a clicked popup ad: a link ad (actionType other than 1) opens its target address; an app ad
 * launches the installed app, installs a downloaded one, or else downloads it.
 */
public class AdClickHandler {

    private static AdClickHandler instance;

    public static synchronized AdClickHandler getInstance() {
        if (instance == null) {
            instance = new AdClickHandler();
        }
        return instance;
    }

    public void handleClick(Context context, AdTask ad) {
        if (ad.actionType != null && ad.actionType != 1) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.targetUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        try {
            AppUtils.launchApp(context, ad.appPackageName);
            return;
        } catch (Exception e) {
            // not installed
        }
        AdTask downloaded = InstalledAdManager.getInstance().findAdByPackage(ad.appPackageName);
        if (downloaded != null && downloaded.filePath != null && new File(downloaded.filePath).exists()) {
            AppNoticeManager.getInstance().install(context, downloaded);
        } else {
            AppNoticeManager.getInstance().start(context, ad);
        }
    }
}
