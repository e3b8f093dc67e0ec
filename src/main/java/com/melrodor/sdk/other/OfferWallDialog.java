/*
 * Shows the offer wall page in a full-screen dialog. The constructor builds the WebView with
 * JavaScript on and binds a PlatformJsManager as the page's script object. The URL is read from
 * the shared switches only when onCreate runs, and a close receiver lives from onStart to onStop.
 * onStop also reports success, with a null result, to OfferWallManager's callback, so that
 * callback hears of every stop, whether a broadcast closed the dialog or the user left.
 */
package com.melrodor.sdk.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.offerwall.manager.OfferWallManager;
import com.melrodor.sdk.offerwall.manager.PlatformJsManager;

/**
 * The offer wall: the wall page from the server's config in a full-screen WebView whose script
 * interface "NccPlatform" is a PlatformJsManager. The close broadcast dismisses it, and the close
 * listener hears of every dismissal.
 */
public class OfferWallDialog extends Dialog {

    private final WebView webView;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismiss();
        }
    };

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public OfferWallDialog(Activity activity) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PlatformJsManager(webView), "NccPlatform");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The switches fall back to defaults when no server config has arrived, and the defaults
        // carry no wall URL.
        webView.loadUrl(SdkContext.getInstance().getSwitches().offerWallUrl);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered on the application context, and onStop unregisters on that same context, so
        // the two must stay paired.
        getContext().getApplicationContext().registerReceiver(closeReceiver,
                new IntentFilter("com.melrodor.sdk.offerwall.action.close"));
    }

    @Override
    protected void onStop() {
        getContext().getApplicationContext().unregisterReceiver(closeReceiver);
        NccOfferWallListener<Void> listener = OfferWallManager.getInstance().getCallback();
        if (listener != null) {
            listener.onSucceed(null);
        }
        super.onStop();
    }
}
