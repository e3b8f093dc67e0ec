package com.melrodor.sdk.other;

import android.app.Notification;
import android.content.Context;

/**
 * Listener registered with DownloadEngine. Every registered callback hears of every download, so
 * implementations ignore urls they did not start. All methods are called on the main thread, and
 * each does nothing unless overridden.
 */
public interface DownloadCallback {

    /** A task for this url is already running, so the new request was dropped. */
    default void onTaskRunning(Context context, String url) {
    }

    default void onDownloadFinished(Context context, String url, String filePath) {
    }

    default void onDownloadStarted(Context context, String url, String filePath) {
    }

    /** errorCode is a DownloadError code. */
    default void onDownloadFailed(Context context, String url, int errorCode, String msg) {
    }

    /** The target file already exists and overwriting was not asked for. */
    default void onFileExists(Context context, String url, String name, String filePath) {
    }

    /** Called before the notification is first shown, so its contentView can still be changed. */
    default void onNotificationCreated(Context context, String url, Notification notification) {
    }

    default void onDownloadStopped(Context context, String url, long size, String name) {
    }

    default void onDownloadCancelled(Context context, String url, String name) {
    }

    /**
     * percent is 0 to 100, size and total are bytes (total is -1 when unknown), speed is bytes per
     * second and totalTime is milliseconds since the download started.
     */
    default void onProgress(Context context, String url, String name, float percent, long size, long total, float speed,
            long totalTime) {
    }

    default void onDownloadPaused(Context context, String url, String name) {
    }

    default void onStateChanged(Context context, String url, int errorCode) {
    }

    default void onTaskUpdated(String url, boolean isStarted) {
    }

    default void onTaskRemoved(String url) {
    }

    /** No download task remains. */
    default void onQueueEmpty() {
    }

    default void onNotificationUpdated(Context context, String url, String name, Notification notification) {
    }
}
