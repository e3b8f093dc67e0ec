package com.melrodor.sdk.other;

import android.app.Notification;
import android.content.Context;

/**
 * Listener registered with DownloadEngine. Every registered callback hears of every download, so
 * implementations ignore urls they did not start. All methods are called on the main thread.
 */
public interface DownloadCallback {

    /** A task for this url is already running, so the new request was dropped. */
    void onTaskRunning(Context context, String url);

    void onDownloadFinished(Context context, String url, String filePath);

    void onDownloadStarted(Context context, String url, String filePath);

    /** errorCode is a DownloadError code. */
    void onDownloadFailed(Context context, String url, int errorCode, String msg);

    /** The target file already exists and overwriting was not asked for. */
    void onFileExists(Context context, String url, String name, String filePath);

    /** Called before the notification is first shown, so its contentView can still be changed. */
    void onNotificationCreated(Context context, String url, Notification notification);

    void onDownloadStopped(Context context, String url, long size, String name);

    void onDownloadCancelled(Context context, String url, String name);

    /**
     * percent is 0 to 100, size and total are bytes (total is -1 when unknown), speed is bytes per
     * second and totalTime is milliseconds since the download started.
     */
    void onProgress(Context context, String url, String name, float percent, long size, long total, float speed,
            long totalTime);

    void onDownloadPaused(Context context, String url, String name);

    void onStateChanged(Context context, String url, int errorCode);

    void onTaskUpdated(String url, boolean isStarted);

    void onTaskRemoved(String url);

    /** No download task remains. */
    void onQueueEmpty();

    void onNotificationUpdated(Context context, String url, String name, Notification notification);
}
