// Example host app: how an app embeds the SDK. ExampleRun.java runs it under Robolectric.
package com.melrodor.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.melrodor.sdk.offerwall.NccOfferWallAPI;
import com.melrodor.sdk.offerwall.NccOfferWallListener;
import com.melrodor.sdk.popup.NccPopupAPI;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts both modules in onCreate and stops them in onDestroy; its buttons would call openWall,
 * preparePopup and openPopup. Each step prints its outcome.
 */
public class ExampleHostActivity extends Activity {

    /** the outcomes heard so far */
    public static final List<String> STEPS = new CopyOnWriteArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NccOfferWallAPI.setPlatformId("example-platform");
        NccPopupAPI.setLogAllowed(true);
        NccOfferWallAPI.init(this);
        NccPopupAPI.init(this);
        NccOfferWallAPI.setOnCloseListener(report("offer wall closed"));
        NccPopupAPI.setOnCloseListener(report("popup closed"));
    }

    public void openWall() {
        NccOfferWallAPI.open(this, report("offer wall open"));
    }

    public void preparePopup() {
        NccPopupAPI.prepare(report("popup prepare"));
    }

    public void openPopup() {
        NccPopupAPI.open(this, report("popup open"));
    }

    @Override
    protected void onDestroy() {
        NccPopupAPI.destroy(this);
        NccOfferWallAPI.destroy(this);
        super.onDestroy();
    }

    private static NccOfferWallListener<Void> report(final String step) {
        return new NccOfferWallListener<Void>() {
            @Override
            public void onSucceed(Void data) {
                heard(step + ": ok");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                heard(step + ": error " + errorCode + " " + errorMsg);
            }
        };
    }

    private static void heard(String outcome) {
        STEPS.add(outcome);
        System.out.println(outcome);
    }
}
