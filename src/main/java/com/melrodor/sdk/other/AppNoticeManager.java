/*
 * Drives the popup's app downloads from click to install. start files the ad in pendingTasks under
 * its download URL and passes that URL to DownloadEngine, whose callbacks come back here. Both
 * onDownloadFinished and onFileExists end in finished, which takes the entry out, keeps the file
 * path and then installs or promotes the ad. The first getInstance needs SdkContext to already
 * hold a context, because the constructor reads its package name.
 */
package com.melrodor.sdk.other;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.melrodor.sdk.popup.receiver.NccPopupStateReceiver;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The popup's downloads: starts them, keeps each downloaded ad in InstalledAdManager and shows its
 * notices. A "download done" notice installs the file when tapped and comes back as a "ready"
 * notice when cleared.
 */
public class AppNoticeManager implements DownloadCallback {

    private static AppNoticeManager instance;

    // Running downloads keyed by download url
    private final Map<String, AdTask> pendingTasks = new ConcurrentHashMap<String, AdTask>();

    public static synchronized AppNoticeManager getInstance() {
        if (instance == null) {
            instance = new AppNoticeManager();
        }
        return instance;
    }

    /**
     * The download directory is "download/" plus the host package. Engine events for any URL come
     * here, but only URLs in pendingTasks are acted on.
     */
    private AppNoticeManager() {
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.setDownloadDir("download/" + SdkContext.getInstance().getContext().getPackageName());
        engine.setDownloadCallback(this);
    }

    public void start(Context context, AdTask ad) {
        // The key is the download URL, so a second start for a URL that is still downloading, even
        // from another ad, only shows a toast.
        if (pendingTasks.containsKey(ad.appDownloadUrl)) {
            Toast.makeText(context, "下载任务进行中。", Toast.LENGTH_SHORT).show();
            return;
        }
        // The ad is filed before startDownload, so callbacks that arrive during that call, such as
        // onFileExists, already find it.
        pendingTasks.put(ad.appDownloadUrl, ad);
        DownloadEngine.getInstance().startDownload(context, ad.appDownloadUrl, ad.getApkFileName(), false, true, false);
        EventReporter.getInstance().addEvent(EventFactory.buildDownloadStartEvent(ad));
    }

    /**
     * The tap on a notice: installs the kept file, or launches the app once it is installed.
     */
    public void showNotice(Context context, String packageName) {
        // A kept ad is installed from its file; otherwise the package is launched, and a failed
        // launch shows a toast.
        AdTask ad = InstalledAdManager.getInstance().findAdByPackage(packageName);
        if (ad != null) {
            install(context, ad);
        } else {
            try {
                AppUtils.launchApp(context, packageName);
            } catch (Exception e) {
                Toast.makeText(context, "找不到已安装的应用程序。", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * A cleared "download done" notice: the "ready" notice takes its place.
     */
    public void clearNotice(Context context, String packageName) {
        AdTask ad = InstalledAdManager.getInstance().findAdByPackage(packageName);
        // This uses done=false: the ready notice does not auto-cancel and has no delete intent, so
        // clearing it posts nothing further. It takes the same id, so it replaces the done notice.
        if (ad != null) {
            notify(context, ad, "[" + ad.appName + "]已经准备好了。", "下载多辛苦，不装好可惜!", false);
        }
    }

    void install(Context context, AdTask ad) {
        // When the file is gone, the ad is dropped from InstalledAdManager. AdClickHandler then
        // finds no kept ad and downloads it again on the next click.
        if (ad.filePath != null && new File(ad.filePath).exists()) {
            EventReporter.getInstance().addEvent(EventFactory.buildInstallOpenEvent(ad));
            AppUtils.installApk(context, ad.filePath);
            InstalledAdManager.getInstance().promoteAd(ad);
            // The remove.app broadcast carries the package as a package: URI and this app as
            // sender; the STATE_CHANGE receivers compare that sender with their own package.
            Intent intent = new Intent("com.melrodor.sdk.popup.action.STATE_CHANGE");
            intent.setData(Uri.parse("package:" + ad.appPackageName));
            intent.putExtra("com.melrodor.sdk.popup.extra.receive.action.type", "com.melrodor.sdk.popup.extra.remove.app");
            intent.putExtra("com.melrodor.sdk.popup.extra.sender.packagename", context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            Toast.makeText(context, "找不到本地安装文件，请重新下载吧", Toast.LENGTH_SHORT).show();
            InstalledAdManager.getInstance().removeAd(ad.appPackageName);
        }
    }

    private void finished(Context context, String url, String filePath) {
        // Removing first makes finished act at most once per start. A repeated callback, or one
        // for a URL not started here, returns at this point.
        AdTask ad = pendingTasks.remove(url);
        if (ad == null) {
            return;
        }
        ad.filePath = filePath;
        EventReporter.getInstance().addEvent(EventFactory.buildDownloadCompletedEvent(ad));
        // autoInstall 1 installs at once, and install promotes the ad itself; any other value,
        // including a stored 0, only promotes. The done notice is posted in both cases.
        if (ad.autoInstall == 1) {
            install(context, ad);
        } else {
            InstalledAdManager.getInstance().promoteAd(ad);
        }
        notify(context, ad, ad.appName + "下载完成！", "下载完成，点击即可安装！", true);
    }

    private void notify(Context context, AdTask ad, String ticker, String text, boolean done) {
        Intent tap = new Intent("com.melrodor.sdk.popup.action.STATE_CHANGE");
        tap.setData(Uri.parse("package:" + ad.appPackageName));
        tap.putExtra("com.melrodor.sdk.popup.extra.receive.action.type", "com.melrodor.sdk.popup.extra.install.app");
        tap.putExtra("com.melrodor.sdk.popup.extra.sender.packagename", context.getPackageName());
        // Every PendingIntent uses request code 0, but intents that differ in their package: data
        // are not equal, so each package keeps its own tap and delete intents.
        Notification.Builder builder = new Notification.Builder(context, DownloadEngine.notificationChannel(context))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setTicker(ticker)
                .setContentTitle(ad.appName)
                .setContentText(text)
                .setAutoCancel(done)
                .setContentIntent(PendingIntent.getBroadcast(context, 0, tap, PendingIntent.FLAG_IMMUTABLE));
        if (done) {
            // The delete intent names NccPopupStateReceiver directly and fires only when a done
            // notice is swiped away.
            Intent clear = new Intent(context, NccPopupStateReceiver.class);
            clear.setAction("com.melrodor.sdk.popup.action.CLEAR_NOTICE");
            clear.setData(Uri.parse("package:" + ad.appPackageName));
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, clear, PendingIntent.FLAG_IMMUTABLE));
        }
        // The large icon is optional; when the loader gives null, the notice is posted without it.
        Bitmap icon = ImageLoader.getInstance().loadBitmap(ad.appIconUrl, false);
        if (icon != null) {
            builder.setLargeIcon(icon);
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the package's hashCode, so a later notice for the same package replaces the
        // earlier one.
        nm.notify(ad.appPackageName.hashCode(), builder.build());
    }

    @Override
    public void onDownloadStarted(Context context, String url, String filePath) {
        // The path is kept as soon as the download starts, before finished sets it again.
        AdTask ad = pendingTasks.get(url);
        if (ad != null) {
            ad.filePath = filePath;
        }
    }

    @Override
    public void onDownloadFinished(Context context, String url, String filePath) {
        finished(context, url, filePath);
    }

    @Override
    public void onFileExists(Context context, String url, String name, String filePath) {
        // An existing file counts as a finished download and goes straight to install or keep.
        finished(context, url, filePath);
    }

    @Override
    public void onNotificationCreated(Context context, String url, Notification notification) {
        AdTask ad = pendingTasks.get(url);
        // Puts the ad's bitmap into the engine's own download notice, and only when the ad has
        // one.
        if (ad != null && ad.iconBitmap != null) {
            notification.contentView.setImageViewBitmap(android.R.id.icon, ad.iconBitmap);
        }
    }

    @Override
    public void onDownloadFailed(Context context, String url, int errorCode, String msg) {
        // Only a pending URL shows the error, and removing it lets a later start for that URL go
        // through.
        if (pendingTasks.remove(url) != null) {
            Toast.makeText(context, DownloadError.fromCode(errorCode).message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The remaining engine callbacks need no action here.
     */
    @Override
    public void onTaskRunning(Context context, String url) {
    }

    @Override
    public void onDownloadStopped(Context context, String url, long size, String name) {
    }

    @Override
    public void onDownloadCancelled(Context context, String url, String name) {
    }

    @Override
    public void onProgress(Context context, String url, String name, float percent, long size, long total, float speed,
            long totalTime) {
    }

    @Override
    public void onDownloadPaused(Context context, String url, String name) {
    }

    @Override
    public void onStateChanged(Context context, String url, int errorCode) {
    }

    @Override
    public void onTaskUpdated(String url, boolean isStarted) {
    }

    @Override
    public void onTaskRemoved(String url) {
    }

    @Override
    public void onQueueEmpty() {
    }

    @Override
    public void onNotificationUpdated(Context context, String url, String name, Notification notification) {
    }
}
