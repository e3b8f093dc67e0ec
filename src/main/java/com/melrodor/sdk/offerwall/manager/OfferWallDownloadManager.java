/*
 * Coordinates offer-wall app downloads from start to install. The constructor configures the
 * shared DownloadEngine and routes its callbacks to a DownloadTaskListener, which reports finished
 * downloads back through onDownloadFinished. register hooks a NetworkStateListener so that
 * reconnecting resumes held downloads. A finished download is either installed at once or stored
 * in InstallRecordStore, and a notification keyed by the package name's hash offers installation
 * through a state-change broadcast. launchApp prefers a stored record and installs its file;
 * otherwise it opens the installed app.
 */
package com.melrodor.sdk.offerwall.manager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.melrodor.sdk.offerwall.receiver.NccOfferWallStateReceiver;
import com.melrodor.sdk.other.DownloadEngine;
import com.melrodor.sdk.other.AdTask;
import com.melrodor.sdk.other.ImageLoader;
import com.melrodor.sdk.other.InstalledApp;
import com.melrodor.sdk.other.AppUtils;
import com.melrodor.sdk.other.SdkConfig;

import java.io.File;

public class OfferWallDownloadManager {

    private static OfferWallDownloadManager instance;

    private DownloadTaskListener downloadListener;
    private ConnectivityListener stateListener;

    public synchronized static OfferWallDownloadManager getInstance() {
        if (instance == null) {
            instance = new OfferWallDownloadManager();
        }
        return instance;
    }

    /**
     * The download directory is built from SdkConfig's context, so the config must hold a context
     * before the first getInstance call.
     */
    private OfferWallDownloadManager() {
        stateListener = new NetworkStateListener(this);
        downloadListener = new DownloadTaskListener();
        DownloadEngine engine = DownloadEngine.getInstance();
        engine.setRefreshInterval(500);
        engine.setDebugMode(false);
        engine.setDownloadDir("download/" + SdkConfig.getInstance()
                .getContext()
                .getPackageName());
        engine.setDownloadCallback(downloadListener);
    }

    public void register() {
        // Network listening starts only once register is called; creating the singleton alone does
        // not subscribe.
        NetworkMonitor.getInstance()
                .addListener(stateListener);
    }

    public void startDownload(Context context, AdTask record) {
        downloadListener.startDownloadTask(context, record);
    }

    public void launchApp(Context context, String packageName) {
        // A stored install record wins over an installed app of the same package, so the saved
        // file is installed again rather than the app being opened. Launch failures are only
        // printed.
        AdTask record = InstallRecordStore.getInstance()
                .findRecord(packageName);
        if (record != null) {
            installFromFile(context, record);
        } else {
            InstalledApp installed = InstalledAppManager.getInstance()
                    .findApp(context, packageName);
            if (installed != null) {
                try {
                    AppUtils.launchApp(context, packageName);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "找不到已安装的应用程序。", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    public void notifyInstallReady(Context context, String packageName) {
        AdTask record = InstallRecordStore.getInstance()
                .findRecord(packageName);
        // Does nothing when no record is stored for the package.
        if (record != null) {
            showReadyNotice(context, record);
        }
    }

    void onDownloadFinished(Context context, AdTask record) {
        if (record != null) {
            EventQueue.getInstance()
                    .addEvent(EventFactory.buildDownloadCompletedEvent(record));
            // An autoInstall value of 1 installs now, and installFromFile also stores the record.
            // Any other value only stores the record for a later install.
            if (record.autoInstall == 1) {
                installFromFile(context, record);
            } else {
                InstallRecordStore.getInstance()
                        .addRecord(record);
            }
            // The completion notification is shown in both cases.
            showDownloadDone(context, record);
        }
    }

    private void showDownloadDone(Context context, AdTask record) {
        if (record == null || record.appPackageName == null) {
            return;
        }
        try {
            Notification.Builder builder = new Notification.Builder(context, DownloadEngine.notificationChannel(context))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            Notification notification = builder.build();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.defaults = Notification.DEFAULT_SOUND;
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            notification.tickerText = record.appName + "下载完成！";
            notification.contentView = builder.setContentTitle(record.appName).setContentText("下载完成，点击即可安装！")
                    .createContentView();
            notification.contentIntent = buildInstallIntent(context, record.appPackageName);
            Bitmap icon = ImageLoader.getInstance()
                    .loadBitmap(record.appIconUrl, false);
            if (icon != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, icon);
            }
            notification.deleteIntent = buildClearIntent(context, record.appPackageName);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id is the package name's hash, so cancelling first and then notifying replaces
            // any earlier notice for that package. showReadyNotice uses the same id.
            nm.cancel(record.appPackageName.hashCode());
            nm.notify(record.appPackageName.hashCode(), notification);
        } catch (Exception ex) {
            Log.w("notify:", "warn:", ex);
        }
    }

    /**
     * Builds the reminder notice for a stored record. No delete intent or auto-cancel flag is set,
     * and any failure, including a null package name, is only logged.
     */
    private void showReadyNotice(Context context, AdTask record) {
        try {
            Notification.Builder builder = new Notification.Builder(context, DownloadEngine.notificationChannel(context))
                    .setSmallIcon(android.R.drawable.stat_sys_download_done);
            Notification notification = builder.build();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.tickerText = "[" + record.appName + "]已经准备好了。";
            notification.contentView = builder.setContentTitle(record.appName).setContentText("下载多辛苦，不装好可惜!")
                    .createContentView();
            notification.contentIntent = buildInstallIntent(context, record.appPackageName);
            Bitmap icon = ImageLoader.getInstance()
                    .loadBitmap(record.appIconUrl, false);
            if (icon != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, icon);
            }
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.notify(record.appPackageName.hashCode(), notification);
        } catch (Exception ex) {
            Log.w("notify:", "warn:", ex);
        }
    }

    private PendingIntent buildInstallIntent(Context context, String packageName) {
        // Tapping a notice broadcasts the state-change action with the install type and the
        // sender's package, carrying the target package as the data uri.
        Intent installIntent = new Intent("com.melrodor.sdk.offerwall.action.STATE_CHANGE");
        installIntent.setData(Uri.parse("package:" + packageName));
        installIntent.putExtra("com.melrodor.sdk.offerwall.extra.receive.action.type", "com.melrodor.sdk.offerwall.extra.install.app");
        installIntent.putExtra("com.melrodor.sdk.offerwall.extra.sender.packagename", context.getPackageName());
        return PendingIntent.getBroadcast(context, 0, installIntent, 1);
    }

    private PendingIntent buildClearIntent(Context context, String packageName) {
        // Dismissing the notice sends the clear action explicitly to NccOfferWallStateReceiver,
        // with the package as data.
        Intent clearIntent = new Intent(context, NccOfferWallStateReceiver.class);
        clearIntent.setAction("com.melrodor.sdk.offerwall.action.CLEAR_NOTICE");
        clearIntent.setData(Uri.parse("package:" + packageName));
        return PendingIntent.getBroadcast(context, 0, clearIntent, 1);
    }

    private void installFromFile(Context context, AdTask record) {
        // Installs only when the saved file exists. It queues an install-open event, starts the
        // installer, keeps the record, and then broadcasts a remove-type state change for the
        // package.
        if (hasLocalFile(record)) {
            EventQueue.getInstance()
                    .addEvent(EventFactory.buildInstallOpenEvent(record));
            AppUtils.installApk(context, record.filePath);
            InstallRecordStore.getInstance()
                    .addRecord(record);
            Intent removeIntent = new Intent("com.melrodor.sdk.offerwall.action.STATE_CHANGE");
            removeIntent.setData(Uri.parse("package:" + record.appPackageName));
            removeIntent.putExtra("com.melrodor.sdk.offerwall.extra.receive.action.type", "com.melrodor.sdk.offerwall.extra.remove.app");
            removeIntent.putExtra("com.melrodor.sdk.offerwall.extra.sender.packagename", context.getPackageName());
            context.sendBroadcast(removeIntent);
        } else {
            Toast.makeText(context, "找不到本地安装文件，请重新下载吧", Toast.LENGTH_SHORT)
                    .show();
            InstallRecordStore.getInstance()
                    .discardRecord(record.appPackageName);
        }
    }

    /**
     * Returns false for a null or empty path as well as for a missing file.
     */
    private boolean hasLocalFile(AdTask record) {
        boolean exist = false;
        if (!TextUtils.isEmpty(record.filePath)) {
            File localFile = new File(record.filePath);
            exist = localFile.exists();
        }
        return exist;
    }

    protected void resumePendingDownloads() {
        // The context comes from SdkConfig, not from the network callback that triggers this.
        downloadListener.resumeDownloads(SdkConfig.getInstance()
                .getContext());
    }

}
