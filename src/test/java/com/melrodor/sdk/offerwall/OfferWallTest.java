/*
 * Tests the offer-wall entry points in NccOfferWallAPI against the stub server. They cover init
 * fetching the client id and sending a session, open showing a dialog with a WebView, refusal when
 * the wall is switched off, destroy flushing queued events, the activation callback, and the
 * JavaScript bridge PlatformJsManager reloading the page and listing installed apps.
 */
package com.melrodor.sdk.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.melrodor.sdk.SdkTestBase;
import com.melrodor.sdk.offerwall.manager.EventQueue;
import com.melrodor.sdk.offerwall.manager.PlatformJsManager;
import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.EventType;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.SdkConfig;
import com.melrodor.sdk.other.SdkContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class OfferWallTest extends SdkTestBase {

    /**
     * init returns before the SDK is usable, so the helper waits until SdkContext reports ready.
     */
    private void initAndWaitForConfig() throws Exception {
        NccOfferWallAPI.init(app);
        await("config", () -> SdkContext.getInstance().isReady());
    }

    @Test
    public void initAsksForClientIdWithPlatformIdAndSendsSession() throws Exception {
        // This is set before init so that the client id request carries "p-42" instead of the base
        // class's "p-test".
        NccOfferWallAPI.setPlatformId("p-42");
        initAndWaitForConfig();
        await("session", () -> server.received("/session").size() == 1);

        assertEquals("p-42", server.headers("/client_id", "X-Platform-Id").get(0));
        assertNotNull(SdkConfig.getInstance().getClientId());
        // The offset is compared as seconds. Server and test share a clock, so it should be near
        // zero.
        assertTrue(Math.abs(SdkConfig.getInstance().getTimeOffset()) < 5);
        assertTrue(new JSONObject(server.received("/session").get(0)).has("installed_apps"));
    }

    @Test
    public void openShowsTheWallPageAndCloseDismissesIt() throws Exception {
        Outcome closed = new Outcome();
        NccOfferWallAPI.setOnCloseListener(closed);
        initAndWaitForConfig();
        // setup() runs create, start and resume, so the activity can host the wall's dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Outcome opened = new Outcome();

        NccOfferWallAPI.open(activity, opened);
        // open shows the dialog synchronously, so the latest dialog is read without waiting.
        Dialog wall = ShadowDialog.getLatestDialog();
        WebView web = find(wall.getWindow().getDecorView(), WebView.class);

        assertTrue(opened.ok);
        assertTrue(wall.isShowing());
        assertEquals(server.baseUrl() + "/wall", shadowOf(web).getLastLoadedUrl());
        // The page's script reaches the bridge under the name NccPlatform, and the test calls the
        // same object directly.
        PlatformJsManager js = (PlatformJsManager) shadowOf(web).getJavascriptInterface("NccPlatform");
        assertTrue(new JSONObject(js.getDeviceApps()).getJSONArray("items").length() > 0);

        // close takes only a Context and dismisses later, hence the await before checking the
        // close listener.
        NccOfferWallAPI.close(app);
        await("dismissed", () -> !wall.isShowing());
        assertTrue(closed.ok);
    }

    @Test
    public void openWithTheWallSwitchedOffFails() throws Exception {
        // The switch must be served before init so that the first config already has the wall off.
        server.setConfig("offer_wall_enabled", 0);
        initAndWaitForConfig();
        Outcome opened = new Outcome();

        NccOfferWallAPI.open(Robolectric.buildActivity(Activity.class).setup().get(), opened);

        assertFalse(opened.ok);
        // The refusal reaches the listener synchronously, with no await needed.
        assertEquals(ErrorCode.AD_SWITCH_CLOSE.code, opened.code);
    }

    @Test
    public void openWithoutConfigRequestsItInstead() throws Exception {
        // Only SdkContext is initialised and no config has arrived yet. open then asks for config,
        // reports success for that request and shows no dialog.
        SdkContext.getInstance().init(app);
        Outcome opened = new Outcome();

        NccOfferWallAPI.open(Robolectric.buildActivity(Activity.class).setup().get(), opened);
        await("config answer", () -> opened.ok != null);

        assertTrue(opened.ok);
        assertTrue(SdkContext.getInstance().isReady());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void destroyFlushesEventsAndTheNextInitReportsTheSessionLength() throws Exception {
        initAndWaitForConfig();
        // An AD_FETCHED event waits in the queue rather than going out at once.
        EventQueue.getInstance().addEvent(new ReportEvent(EventType.AD_FETCHED.code, "tok"));

        // destroy sends what is queued, so exactly one report batch is expected.
        NccOfferWallAPI.destroy(app);
        await("flush", () -> server.received("/report").size() == 1);
        // The second init queues an APP_LAUNCH_DURATION event carrying a duration, and the
        // explicit flush sends it as the second batch, first in its events array.
        NccOfferWallAPI.init(app);
        EventQueue.getInstance().flushPendingEvents();
        await("duration", () -> server.received("/report").size() == 2);

        JSONObject event = new JSONObject(server.received("/report").get(1)).getJSONArray("events").getJSONObject(0);
        assertEquals(EventType.APP_LAUNCH_DURATION.code, event.getInt("type"));
        assertTrue(event.getJSONObject("extras").has("duration"));
    }

    @Test
    public void activatedEventSentRequestsConfigAndTellsTheListener() throws Exception {
        Outcome activated = new Outcome();
        NccOfferWallAPI.setOnActivatedListener(activated);
        initAndWaitForConfig();

        // Sending an APP_ACTIVATED event leads to a config request and the activated listener's
        // success callback, and a single /config request is expected across init and activation.
        EventQueue.getInstance().addEvent(new ReportEvent(EventType.APP_ACTIVATED.code, "tok"));
        await("activation", () -> activated.ok != null);

        assertTrue(activated.ok);
        assertEquals(1, server.received("/config").size());
    }

    @Test
    public void wallScriptRefreshReloadsThePageOnTheMainThread() throws Exception {
        WebView web = new WebView(app);
        // refresh runs off the main thread, and the reload is posted to the main looper, so none
        // happens until the looper idles.
        Thread bridge = new Thread(() -> new PlatformJsManager(web).refresh());
        bridge.start();
        // join makes sure refresh has returned before the first count is checked.
        bridge.join();
        assertEquals(0, shadowOf(web).getReloadInvocations());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void wallScriptAppListMarksTheAppsThatCarryTheSdk() throws Exception {
        SdkContext.getInstance().init(app);
        SdkConfig.getInstance().setClientId("c-host");
        // Of the two fake packages, only the withsdk one declares a receiver whose class name ends
        // in NccOfferWallStateReceiver, and that is the difference the expected sdk_installed
        // values rest on.
        for (String name : new String[] {"com.example.withsdk", "com.example.plain"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            if (name.endsWith("withsdk")) {
                ActivityInfo receiver = new ActivityInfo();
                receiver.name = name + ".NccOfferWallStateReceiver";
                receiver.packageName = name;
                info.receivers = new ActivityInfo[] {receiver};
            }
            shadowOf(app.getPackageManager()).installPackage(info);
        }

        // getDeviceApps does not need the WebView, so null is passed.
        JSONArray items = new JSONObject(new PlatformJsManager(null).getDeviceApps()).getJSONArray("items");
        // Items are keyed by package_name so lookups don't depend on list order; a repeated name
        // would keep the last item.
        JSONObject found = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            found.put(items.getJSONObject(i).getString("package_name"), items.getJSONObject(i));
        }

        // Only the host app carries the client id; other apps have client_id as JSON null.
        assertEquals("c-host", found.getJSONObject(app.getPackageName()).getString("client_id"));
        assertEquals(1, found.getJSONObject("com.example.withsdk").getInt("sdk_installed"));
        assertEquals(0, found.getJSONObject("com.example.plain").getInt("sdk_installed"));
        assertTrue(found.getJSONObject("com.example.plain").isNull("client_id"));
    }
}
