/*
 * Tracks offer-wall app downloads started through DownloadEngine and reacts to the engine's
 * callbacks for them. startDownloadTask records each task under its download url in pendingTasks
 * and starts it. Every callback looks the url up there and ignores urls it does not hold. A
 * finished download or an already existing file hands the record, with its file path filled in, to
 * OfferWallDownloadManager. Stop, cancel, a running-task report and non-network failures drop the
 * record, while a network failure keeps it so resumeDownloads can restart it.
 */
package com.melrodor.sdk.offerwall.manager;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.melrodor.sdk.other.DownloadCallback;
import com.melrodor.sdk.other.DownloadEngine;
import com.melrodor.sdk.other.DownloadError;
import com.melrodor.sdk.other.AdTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class DownloadTaskListener implements DownloadCallback {

    // Running tasks keyed by download url
    private Map<String, AdTask> pendingTasks;

    DownloadTaskListener() {
        pendingTasks = new ConcurrentHashMap<String, AdTask>();
    }

    void startDownloadTask(final Context context, final AdTask record) {
        if (record != null && !TextUtils.isEmpty(record.appDownloadUrl)) {
            // The url is the map key, so a second request for a url already held only shows a
            // toast and never starts a parallel download.
            if (!pendingTasks.containsKey(record.appDownloadUrl)) {
                pendingTasks.put(record.appDownloadUrl, record);
                DownloadEngine.getInstance()
                        .startDownload(context, record.appDownloadUrl, record.getApkFileName(), false, true, false);
                // A download-start event is queued only for newly started tasks, not for repeated
                // requests.
                EventQueue.getInstance()
                        .addEvent(EventFactory.buildDownloadStartEvent(record));
            } else {
                Toast.makeText(context, "下载任务进行中。", Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    /**
     * Restarts every held record. Only records not yet finished, stopped, cancelled or failed for
     * a non-network reason remain in the map. One toast follows all restarts, and nothing at all
     * happens when the map is empty.
     */
    void resumeDownloads(Context context) {
        if (!pendingTasks.isEmpty()) {
            for (AdTask value : pendingTasks.values()) {
                DownloadEngine.getInstance()
                        .startDownload(context, value.appDownloadUrl, value.appName, false, true, false);
            }
            Toast.makeText(context, "下载任务恢复。", Toast.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onTaskRunning(Context context, String url) {
        // When the engine reports the url is already running, the engine is asked to release that
        // task and the record is dropped, so later callbacks for this url are ignored here.
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            DownloadEngine.getInstance()
                    .releaseTask(url, true);
            Toast.makeText(context, "[ " + record.appName + " ]下载进行中，可到通知栏查看。", Toast.LENGTH_SHORT)
                    .show();
            pendingTasks.remove(url);
        }
    }

    @Override
    public void onDownloadFinished(Context context, String url, String filePath) {
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            // The record is removed before the hand-off, so a repeated finish callback for the
            // same url does nothing.
            pendingTasks.remove(url);
            record.filePath = filePath;
            OfferWallDownloadManager.getInstance()
                    .onDownloadFinished(context, record);
        }
    }

    @Override
    public void onDownloadStarted(Context context, String url, String filePath) {
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            Toast.makeText(context, "[ " + record.appName + " ]开始下载，可到通知栏查看。", Toast.LENGTH_SHORT)
                    .show();
            // The path is kept on the record from the start, before any finish callback supplies
            // it again.
            record.filePath = filePath;
        }
    }

    @Override
    public void onDownloadFailed(Context context, String url, int errorCode, String msg) {
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            // A network failure keeps the record so resumeDownloads can restart it when
            // connectivity returns. Any other error shows that error's message and forgets the
            // task.
            if (DownloadError.NETWORK_FAILED.code == errorCode) {
                Toast.makeText(context, "网络异常，请检查网络连接，下载任务暂停。", Toast.LENGTH_LONG)
                        .show();
            } else {
                Toast.makeText(context, DownloadError.fromCode(errorCode).message, Toast.LENGTH_LONG)
                        .show();
                pendingTasks.remove(url);
            }
        }
    }

    @Override
    public void onFileExists(Context context, String url, String name, String filePath) {
        // An existing file is handled exactly like a finished download.
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            pendingTasks.remove(url);
            record.filePath = filePath;
            OfferWallDownloadManager.getInstance()
                    .onDownloadFinished(context, record);
        }
    }

    @Override
    public void onNotificationCreated(Context context, String url, Notification notification) {
        AdTask record = pendingTasks.get(url);
        if (record != null) {
            // The task's bitmap replaces the notification icon only when one was loaded; otherwise
            // the notification is left as built.
            Bitmap iconBitmap = record.iconBitmap;
            if (iconBitmap != null) {
                notification.contentView.setImageViewBitmap(android.R.id.icon, iconBitmap);
            }
        }
    }

    @Override
    public void onDownloadStopped(Context context, String url, long size, String name) {
        // Stop and cancel both forget the task without any message.
        pendingTasks.remove(url);
    }

    @Override
    public void onDownloadCancelled(Context context, String url, String name) {
        pendingTasks.remove(url);
    }

    /**
     * The remaining callbacks are not used by this listener.
     */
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
