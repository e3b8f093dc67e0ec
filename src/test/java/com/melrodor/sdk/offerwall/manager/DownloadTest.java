/*
 * Tests the offer-wall download flow. OfferWallDownloadManager fetches an APK from the stub server
 * into an install record, shows notices and toasts, and may open the install screen. Broadcasts
 * (package added, notice actions and smart-banner state change) then install, launch or drop a
 * recorded app. Each test builds an AdTask with ad() pointing at the stub server and waits on
 * InstallRecordStore, the notification shadow or received /report bodies.
 */
package com.melrodor.sdk.offerwall.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;

import com.melrodor.sdk.SdkTestBase;
import com.melrodor.sdk.offerwall.NccOfferWallAPI;
import com.melrodor.sdk.other.AdTask;
import com.melrodor.sdk.other.DownloadError;
import com.melrodor.sdk.other.EventType;
import com.melrodor.sdk.other.ListStore;
import com.melrodor.sdk.other.SdkConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

public class DownloadTest extends SdkTestBase {

    /**
     * PKG is the install record's key and, through its hashCode, the notification id that notice()
     * reads.
     */
    private static final String PKG = "com.example.starrunner";

    /**
     * path is appended to the server's base URL to pick what the stub serves. autoInstall 0 keeps
     * a finished download from opening the installer by itself.
     */
    private AdTask ad(String path) {
        AdTask ad = new AdTask();
        ad.taskId = "t1";
        ad.adToken = "tok-1";
        ad.adBillingMode = 1;
        ad.appName = "Star Runner";
        ad.appPackageName = PKG;
        ad.appVersion = "1.0";
        ad.appDownloadUrl = server.baseUrl() + path;
        ad.autoInstall = 0;
        ad.iconBitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        return ad;
    }

    /**
     * The first test reads a 4096-byte file right after this returns, which relies on the record
     * being stored only once the download has finished.
     */
    private void initWithRecord() throws Exception {
        NccOfferWallAPI.init(app);
        OfferWallDownloadManager.getInstance().startDownload(app, ad("/apk/starrunner.apk"));
        await("record", () -> InstallRecordStore.getInstance().findRecord(PKG) != null);
    }

    private Notification notice() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with that id is showing.
        return shadowOf(nm).getNotification(PKG.hashCode());
    }

    /**
     * For example, broadcast("offerwall", "STATE_CHANGE", "install.app", host) gives action
     * com.melrodor.sdk.offerwall.action.STATE_CHANGE, data package:com.example.starrunner and type
     * extra com.melrodor.sdk.offerwall.extra.install.app.
     */
    private Intent broadcast(String module, String action, String type, String sender) {
        Intent intent = new Intent("com.melrodor.sdk." + module + ".action." + action, Uri.parse("package:" + PKG));
        intent.putExtra("com.melrodor.sdk." + module + ".extra.receive.action.type", "com.melrodor.sdk." + module + ".extra." + type);
        intent.putExtra("com.melrodor.sdk." + module + ".extra.sender.packagename", sender);
        return intent;
    }

    @Test
    public void downloadKeepsTheRecordReportsAndShowsTheDoneNotice() throws Exception {
        initWithRecord();
        AdTask record = InstallRecordStore.getInstance().findRecord(PKG);

        // The stub is expected to serve a 4096-byte file for starrunner.apk, stored at the
        // record's filePath.
        assertEquals(4096, new File(record.filePath).length());
        assertEquals("下载完成，点击即可安装！", shadowOf(notice()).getContentText());
        assertNotNull(notice().deleteIntent);
        // The start and completed events wait in the queue until this flush, then go out together
        // in one batch.
        EventQueue.getInstance().flushPendingEvents();
        await("events", () -> server.received("/report").size() == 1);
        String batch = server.received("/report").get(0);
        assertTrue(batch.contains("\"type\":" + EventType.APP_DOWNLOAD_START.code));
        assertTrue(batch.contains("\"type\":" + EventType.APP_DOWNLOAD_COMPLETED.code));
    }

    @Test
    public void autoInstallOpensTheInstallScreen() throws Exception {
        NccOfferWallAPI.init(app);
        AdTask ad = ad("/apk/starrunner.apk");
        // With autoInstall 1 the manager starts an ACTION_VIEW for the APK once the download ends.
        ad.autoInstall = 1;

        OfferWallDownloadManager.getInstance().startDownload(app, ad);
        // peek leaves the intent queued, so getNextStartedActivity below still returns it.
        await("install", () -> shadowOf(app).peekNextStartedActivity() != null);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void secondStartAndFailedDownloadAreToldToTheUser() throws Exception {
        NccOfferWallAPI.init(app);
        // Both calls share the same package. The second is turned away with a toast while the
        // first runs, and the missing path makes the first fail.
        OfferWallDownloadManager.getInstance().startDownload(app, ad("/missing.apk"));
        OfferWallDownloadManager.getInstance().startDownload(app, ad("/missing.apk"));
        assertEquals("下载任务进行中。", ShadowToast.getTextOfLatestToast());

        // The failure toast is matched by prefix, so text may follow the message of error code 3.
        await("failure", () -> ShadowToast.getTextOfLatestToast().startsWith(DownloadError.fromCode(3).message));
    }

    @Test
    public void packageAddedReportsTheInstallAndAutoOpenLaunchesTheApp() throws Exception {
        // auto_open 1 makes the package-added broadcast launch the app.
        server.setConfig("auto_open", 1);
        initWithRecord();
        // The test waits for the config so auto_open is known before the broadcast arrives.
        await("config", () -> com.melrodor.sdk.other.SdkContext.getInstance().isReady());
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The launcher entry lets the SDK resolve a main activity for PKG, so the started
        // activity's component belongs to that package.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = PKG;
        launcher.activityInfo.name = PKG + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG), launcher);

        deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PKG)));
        // The second report batch carries APP_ACTIVATED, and the install record is gone by then.
        await("reports", () -> server.received("/report").size() == 2);

        assertNull(InstallRecordStore.getInstance().findRecord(PKG));
        assertTrue(server.received("/report").get(1).contains("\"type\":" + EventType.APP_ACTIVATED.code));
        assertEquals(PKG, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void theClientIdAnswersUserIdGoesOutWithImmediateEvents() throws Exception {
        NccOfferWallAPI.setPlatformId("p-uid");
        NccOfferWallAPI.init(app);
        // The client id answer supplies the user id, which starts with "u-".
        await("user id", () -> SdkConfig.getInstance().getUserId() != null);

        // An installed event goes out without an explicit flush, and its extras carry the user id
        // as app_uid.
        EventQueue.getInstance().addEvent(EventFactory.buildInstalledEvent(ad("/apk/starrunner.apk")));
        await("report", () -> server.received("/report").size() == 1);

        JSONObject event = new JSONObject(server.received("/report").get(0)).getJSONArray("events").getJSONObject(0);
        assertTrue(SdkConfig.getInstance().getUserId().startsWith("u-"));
        assertEquals(SdkConfig.getInstance().getUserId(), event.getJSONObject("extras").getString("app_uid"));
    }

    @Test
    public void noticeBroadcastsInstallDropOrRemindOfTheDownload() throws Exception {
        initWithRecord();

        // The sender is the host package, and an install.app action opens the installer.
        deliver(broadcast("offerwall", "STATE_CHANGE", "install.app", app.getPackageName()));
        await("install", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        // CLEAR_NOTICE replaces the done notice with the reminder text under the same id.
        deliver(new Intent("com.melrodor.sdk.offerwall.action.CLEAR_NOTICE", Uri.parse("package:" + PKG)));
        await("ready notice", () -> "下载多辛苦，不装好可惜!".equals(shadowOf(notice()).getContentText()));

        // A remove.app action, here from another package, drops the install record.
        deliver(broadcast("offerwall", "STATE_CHANGE", "remove.app", "com.other.app"));
        await("dropped", () -> InstallRecordStore.getInstance().findRecord(PKG) == null);
    }

    @Test
    public void smartBannerBroadcastStartsTheSdkAndDoesTheSameWork() throws Exception {
        // The record is stored directly under the offer-wall install key, and the SDK is never
        // initialised in this test.
        AdTask stored = ad("/apk/starrunner.apk");
        new ListStore().save(app, "com.melrodor.sdk.offerwall.key.ads.install", Collections.singletonList(stored));

        deliver(broadcast("smartbanner", "STATE_CHANGE", "remove.app", "com.other.app"));
        // The broadcast alone must bring the manager to state 3 and empty the stored list.
        await("dropped", () -> OfferWallManager.getInstance().getState() == 3
                && new ListStore().load(app, "com.melrodor.sdk.offerwall.key.ads.install", AdTask.class).isEmpty());
    }
}
