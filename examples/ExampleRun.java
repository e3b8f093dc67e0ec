// Runs the example host under Robolectric against the stand-in ad server (stubs/AdServer.java):
// mvn -q test -Dtest=ExampleRun
package com.melrodor.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.melrodor.sdk.other.AdPopupView;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.SdkContext;
import com.melrodor.sdk.popup.NccPopupActivity;
import com.melrodor.stub.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Drives the host through its whole flow once and prints each outcome. Every wait goes through
 * waitFor, because the SDK's answers reach the main looper only when the test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The server's base URL is written into the application meta-data under
        // Request.SERVER_URL_KEY before the host activity is built, so it is in place when
        // onCreate starts the SDK.
        AdServer server = new AdServer(0, new File("stubs/ads.json")).start();
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().metaData = new Bundle();
        app.getApplicationInfo().metaData.putString(Request.SERVER_URL_KEY, server.baseUrl());
        System.out.println("stand-in server: " + server.baseUrl());

        // setup() runs onCreate through onResume, which starts both modules. openWall is called
        // only once SdkContext reports ready.
        ActivityController<ExampleHostActivity> host = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        waitFor(() -> SdkContext.getInstance().isReady());
        host.get().openWall();
        // The wall shows as a Dialog; find searches its decor view for the WebView whose last
        // loaded URL is printed.
        Dialog wall = ShadowDialog.getLatestDialog();
        System.out.println("offer wall shows " + shadowOf(find(wall.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        host.get().preparePopup();
        // The string awaited is what report("popup prepare") adds on success: the step name plus
        // ": ok".
        waitFor(() -> ExampleHostActivity.STEPS.contains("popup prepare: ok"));
        host.get().openPopup();
        // openPopup only records the started Intent under Robolectric, so NccPopupActivity is
        // built from that Intent by hand and brought up to create().
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<NccPopupActivity> popup = Robolectric.buildActivity(NccPopupActivity.class, started).create();
        AdPopupView view = find(popup.get().getWindow().getDecorView(), AdPopupView.class);
        // The rest of the popup lifecycle runs only after the AdPopupView holds an ImageView
        // tagged tag_server_ad that has a drawable.
        waitFor(() -> view.findViewWithTag("tag_server_ad") != null
                && ((ImageView) view.findViewWithTag("tag_server_ad")).getDrawable() != null);
        popup.start().resume().visible();
        Drawable picture = ((ImageView) view.findViewWithTag("tag_server_ad")).getDrawable();
        System.out.println("popup shows an ad picture from the stand-in, " + picture.getIntrinsicWidth() + "x"
                + picture.getIntrinsicHeight() + " px, served at " + server.received("/ads").size() + " ad request(s)");

        wall.dismiss();
        popup.pause().stop().destroy();
        host.pause().stop().destroy();
        // Destroying the host calls destroy on both modules; the run then waits for at least one
        // request on /report.
        waitFor(() -> server.received("/report").size() > 0);
        System.out.println("events reported: " + server.received("/report").size() + " batch(es)");
        server.stop();
    }

    /**
     * Tries at most 500 rounds of idling the main looper and sleeping 20 ms, about 10 s in all. It
     * returns without error even when the condition never held.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first: the root itself if it matches, else the first match in child order. Gives null
     * when nothing matches.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
