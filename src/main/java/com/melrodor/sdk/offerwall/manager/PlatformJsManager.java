/*
 * JavaScript bridge for a WebView. getDeviceApps returns the cached installed-app list as JSON,
 * and refresh reloads the page on the main thread.
 */
package com.melrodor.sdk.offerwall.manager;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melrodor.sdk.other.DeviceAppList;
import com.melrodor.sdk.other.JsonUtil;
import com.melrodor.sdk.other.SdkConfig;

public class PlatformJsManager {

    private WebView webView;

    public PlatformJsManager(WebView webView) {
        this.webView = webView;
    }

    @JavascriptInterface
    public String getDeviceApps() {
        // An empty string is returned if the JSON conversion fails.
        String text = "";
        DeviceAppList apps = new DeviceAppList();
        // When the list has not been built yet, this runs the full PackageManager scan on the
        // bridge thread.
        apps.items = InstalledAppManager.getInstance()
                .getInstalledApps(SdkConfig.getInstance()
                        .getContext());
        try {
            text = JsonUtil.toJson(apps);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Bridge calls arrive on the bridge's own thread, so the reload is handed to the main thread.
     */
    @JavascriptInterface
    public void refresh() {
        if (webView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    webView.reload();
                }
            });
        }
    }

}
