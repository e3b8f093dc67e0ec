/*
 * Tests the popup API. It covers NccPopupAPI's init, prepare and open steps and their error codes,
 * and the NccPopupActivity screen built around AdPopupView: the delayed close button, back
 * handling, swipe paging, ad replacement after each ad's time, download on click and the locked
 * view. It also checks shown-time accounting in reported events and the popup's notice and package
 * broadcasts. Most tests call prepared() first, then drive the activity with Robolectric and
 * advance the main looper's clock with idleFor to trigger timed steps.
 */
package com.melrodor.sdk.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrodor.sdk.SdkTestBase;
import com.melrodor.sdk.popup.NccPopupAPI;
import com.melrodor.sdk.popup.NccPopupActivity;
import com.melrodor.sdk.popup.ui.ScrollLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;

public class PopupTest extends SdkTestBase {

    /**
     * It fails the test at once if prepare reports an error, so later steps always start with an
     * ad ready.
     */
    private void prepared() throws Exception {
        NccPopupAPI.init(app);
        Outcome prepared = new Outcome();
        NccPopupAPI.prepare(prepared);
        await("ad", () -> prepared.ok != null);
        assertTrue(prepared.ok);
    }

    /** As on a device, the task posted in onCreate runs before the window's first traversal. */
    private AdPopupView shownPopup(ActivityController<NccPopupActivity> popup) throws Exception {
        AdPopupView view = find(popup.create().get().getWindow().getDecorView(), AdPopupView.class);
        await("first page", () -> view.adList.get(0) != null);
        // The remaining lifecycle steps run only once the first page holds an ad.
        popup.start().postCreate(null).resume().visible();
        return view;
    }

    private static void idleFor(long ms) {
        // This advances the looper's clock by ms and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void prepareAndOpenNeedInit() {
        // Both calls throw before init, so their null arguments are never used.
        assertThrows(RuntimeException.class, () -> NccPopupAPI.prepare(null));
        assertThrows(RuntimeException.class, () -> NccPopupAPI.open(app, null));
    }

    @Test
    public void prepareFetchesAnAdWithItsPictureOnce() throws Exception {
        NccPopupAPI.init(app);
        Outcome first = new Outcome();
        Outcome second = new Outcome();

        NccPopupAPI.prepare(first);
        // A second prepare while the first is running is refused with PREPARING; only the first
        // downloads the picture and asks for config.
        NccPopupAPI.prepare(second);
        await("ad", () -> first.ok != null);

        assertTrue(first.ok);
        assertEquals(ErrorCode.PREPARING.code, second.code);
        assertNotNull(PopupAdManager.getInstance().currentAd.adBitmap);
        assertEquals(1, server.received("/config").size());
    }

    @Test
    public void prepareWithoutAdsOrServerFails() throws Exception {
        NccPopupAPI.init(app);
        // With no ads served, prepare reports NO_AD_DATA; with the server down it reports
        // SERVER_ERROR.
        server.setAdsAvailable(false);
        Outcome empty = new Outcome();
        NccPopupAPI.prepare(empty);
        await("empty", () -> empty.ok != null);
        assertEquals(ErrorCode.NO_AD_DATA.code, empty.code);

        server.setDown(true);
        Outcome down = new Outcome();
        NccPopupAPI.prepare(down);
        await("down", () -> down.ok != null);
        assertEquals(ErrorCode.SERVER_ERROR.code, down.code);
    }

    @Test
    public void openAsksForConfigThenShowsOnlyAPreparedAd() throws Exception {
        NccPopupAPI.init(app);
        Outcome first = new Outcome();
        // The first open, before config has arrived, asks for config and reports success without
        // starting an activity.
        NccPopupAPI.open(app, first);
        await("config", () -> first.ok != null);
        assertTrue(first.ok);
        assertNull(shadowOf(app).getNextStartedActivity());

        Outcome early = new Outcome();
        // Before prepare, open is refused synchronously with UNPREPARED.
        NccPopupAPI.open(app, early);
        assertEquals(ErrorCode.UNPREPARED.code, early.code);

        prepared();
        Outcome shown = new Outcome();
        NccPopupAPI.open(app, shown);
        assertTrue(shown.ok);
        assertEquals(NccPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openIsRefusedWhenSwitchedOffOrOffline() throws Exception {
        // The switch is served off, and the explicit config request after prepare makes sure the
        // switch setting has been fetched.
        server.setConfig("ad_switch", 0);
        prepared();
        SdkContext.getInstance().requestConfig(true, null);
        await("config", () -> SdkContext.getInstance().isReady());
        Outcome off = new Outcome();
        NccPopupAPI.open(app, off);
        assertEquals(ErrorCode.AD_SWITCH_CLOSE.code, off.code);

        // The switch is turned back on so that the next refusal comes from the missing network
        // rather than from the switch.
        SdkContext.getInstance().getSwitches().adSwitch = 1;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Outcome offline = new Outcome();
        NccPopupAPI.open(app, offline);
        assertEquals(ErrorCode.NETWORK_DISCONNECTED.code, offline.code);
    }

    @Test
    public void screenShowsTheAdAndItsCloseButtonAfterThreeSeconds() throws Exception {
        Outcome closed = new Outcome();
        NccPopupAPI.setOnCloseListener(closed);
        prepared();
        ActivityController<NccPopupActivity> popup = Robolectric.buildActivity(NccPopupActivity.class);
        AdPopupView view = shownPopup(popup);
        Activity activity = popup.get();

        ImageView picture = (ImageView) view.findViewWithTag("tag_server_ad");
        assertNotNull(picture.getDrawable());
        // The close button with id 113 is absent before three seconds have passed, and back is
        // ignored meanwhile.
        assertNull(activity.findViewById(113));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // After 3000 ms of looper time the close button exists, and clicking it finishes the
        // activity.
        idleFor(3000);
        activity.findViewById(113).performClick();
        assertTrue(activity.isFinishing());

        // Destroying the activity fires the close listener, and the explicit flush sends the
        // screen's events in one batch.
        popup.pause().stop().destroy();
        assertTrue(closed.ok);
        EventReporter.getInstance().flushEvents();
        await("events", () -> server.received("/report").size() == 1);
        String batch = server.received("/report").get(0);
        for (EventType type : new EventType[] {EventType.AD_SCREEN_OPEN, EventType.AD_DISPLAY_START,
            EventType.AD_DISPLAY_END, EventType.AD_SCREEN_CLOSED}) {
            // The trailing comma keeps a short code such as 1 from matching a longer one such as
            // 12.
            assertTrue(type.name(), batch.contains("\"type\":" + type.code + ","));
        }
    }

    @Test
    public void timeHiddenBeforeTheScreenClosesIsNotCountedAsShown() throws Exception {
        prepared();
        ActivityController<NccPopupActivity> popup = Robolectric.buildActivity(NccPopupActivity.class);
        AdPopupView view = shownPopup(popup);
        // Once the window is GONE, elapsedTime stops growing, so the 200 ms sleep must not be
        // counted.
        view.onWindowVisibilityChanged(View.GONE);
        int shown = view.elapsedTime;
        Thread.sleep(200);

        popup.pause().stop().destroy();
        EventReporter.getInstance().flushEvents();
        await("events", () -> server.received("/report").size() == 1);
        JSONArray events = new JSONObject(server.received("/report").get(0)).getJSONArray("events");
        int ends = 0;
        for (int i = 0; i < events.length(); i++) {
            if (events.getJSONObject(i).getInt("type") == EventType.AD_DISPLAY_END.code) {
                // The single display-end event must report exactly the time captured when the
                // window was hidden.
                assertEquals(shown, events.getJSONObject(i).getJSONObject("extras").getLong("duration"));
                ends++;
            }
        }
        assertEquals(1, ends);
    }

    @Test
    public void backClosesOnlyWhenAllowed() throws Exception {
        prepared();
        // With back allowed, back finishes the screen at once, without waiting for the close
        // button.
        NccPopupAPI.setCloseableOnBackPressd(true);
        Activity activity = Robolectric.buildActivity(NccPopupActivity.class).setup().get();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void swipeChangesPageAndEachAdIsReplacedAfterItsTime() throws Exception {
        prepared();
        AdPopupView view = shownPopup(Robolectric.buildActivity(NccPopupActivity.class));
        ScrollLayout pages = find(view, ScrollLayout.class);
        // The swipe runs right to left: down at 0.9 of the width, moves at 0.7, 0.5, 0.3 and 0.1,
        // 10 ms apart, then up at 0.1, which should bring page 1 into view.
        int width = pages.getWidth();
        long t = SystemClock.uptimeMillis();

        pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, width * 0.9f, 10, 0));
        for (int i = 1; i <= 4; i++) {
            pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, width * (0.9f - 0.2f * i), 10, 0));
        }
        pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, width * 0.1f, 10, 0));
        await("second page", () -> view.currentIndex == 1 && view.adList.get(1) != null);

        AdTask shown = view.adList.get(1);
        // effectiveAdDuration is in seconds, so it is multiplied by 1000 for the looper. After
        // that the slot must hold a different AdTask object, compared by identity.
        idleFor(shown.effectiveAdDuration * 1000L);
        await("next ad", () -> view.adList.get(1) != shown);
        assertNotSame(shown, view.adList.get(1));
    }

    @Test
    public void clickDownloadsTheAdAndADownloadedAdShowsTheReadyPage() throws Exception {
        final int[] clicks = {0};
        NccPopupAPI.setOnClickListener(() -> clicks[0]++);
        prepared();
        AdPopupView view = shownPopup(Robolectric.buildActivity(NccPopupActivity.class));
        AdTask ad = view.adList.get(0);

        // Clicking the view with id 107 counts one click, starts the download and opens the
        // installer; the notification uses the package's hashCode as id.
        view.findViewById(107).performClick();
        await("download", () -> InstalledAdManager.getInstance().findAdByPackage(ad.appPackageName) != null);

        assertEquals(1, clicks[0]);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(ad.appPackageName.hashCode()));
        // A second of looper time replaces the clicked ad in its slot.
        idleFor(1000);
        await("next ad", () -> view.adList.get(0) != ad);

        // Putting the downloaded ad back into slot 2 and showing that page must bring up the ready
        // text.
        view.adList.set(2, ad);
        view.adLayout.showPage(2);
        assertEquals("你已下载", ((TextView) view.findViewById(117)).getText().toString());
    }

    @Test
    public void closeBroadcastClosesTheUnlockedPopupAndTypeOneGivesALockedView() throws Exception {
        prepared();
        Activity activity = Robolectric.buildActivity(NccPopupActivity.class).setup().get();
        // With the default popup type, getPopupView returns null.
        assertNull(NccPopupAPI.getPopupView(activity));

        NccPopupAPI.close(app);
        // idleFor(0) runs the tasks already posted, so the close broadcast can finish the
        // activity.
        idleFor(0);
        assertTrue(activity.isFinishing());

        ServerConfig config = new ServerConfig();
        config.popupType = 1;
        // popupType 1 makes getPopupView return an AdPopupView that is locked.
        SdkContext.getInstance().updateServerConfig(config);
        AdPopupView locked = (AdPopupView) NccPopupAPI.getPopupView(activity);
        assertTrue(locked.locked);

        // destroy returns the API to its uninitialised state, so prepare throws again.
        NccPopupAPI.destroy(app);
        assertThrows(RuntimeException.class, () -> NccPopupAPI.prepare(null));
    }

    @Test
    public void packageBroadcastsReportTheInstallOrReachTheDownloadedAd() throws Exception {
        AdTask ad = new AdTask();
        ad.adToken = "tok-9";
        ad.adBillingMode = 1;
        ad.appName = "Star Runner";
        ad.appPackageName = "com.example.starrunner";
        ad.filePath = app.getFilesDir() + "/star.apk";
        // An empty file is created so the stored ad's filePath names a real file.
        new java.io.FileOutputStream(ad.filePath).close();
        // The ad is stored directly under the popup install key, without a download.
        new ListStore().save(app, "com.melrodor.sdk.popup.key.ads.install", Collections.singletonList(ad));
        Uri data = Uri.parse("package:" + ad.appPackageName);

        // CLEAR_NOTICE shows the reminder notice for the stored ad under the package's hashCode
        // id.
        deliver(new Intent("com.melrodor.sdk.popup.action.CLEAR_NOTICE", data));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("下载多辛苦，不装好可惜!", shadowOf(shadowOf(nm).getNotification(ad.appPackageName.hashCode())).getContentText());

        Intent tap = new Intent("com.melrodor.sdk.popup.action.STATE_CHANGE", data);
        tap.putExtra("com.melrodor.sdk.popup.extra.receive.action.type", "com.melrodor.sdk.popup.extra.install.app");
        tap.putExtra("com.melrodor.sdk.popup.extra.sender.packagename", app.getPackageName());
        // The install.app action from the host package opens the installer synchronously.
        deliver(tap);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // Package added sends the installed event, carrying the ad's token, without a flush and
        // removes the ad from InstalledAdManager.
        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, data));
        await("installed event", () -> server.received("/report").size() == 1);
        assertTrue(server.received("/report").get(0).contains("tok-9"));
        assertNull(InstalledAdManager.getInstance().findAdByPackage(ad.appPackageName));
    }
}
