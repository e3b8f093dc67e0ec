package com.melrodor.sdk.other;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP on two background threads. Every registered DownloadCallback hears of
 * every download, always on the main thread. A task stays in tasks from startDownload until it
 * finishes, fails or is released; a callback for a task that is no longer there is dropped.
 */
public class DownloadEngine {
    private static final String TAG = "DownloadEngine";
    private static final String CHANNEL_ID = "com.melrodor.sdk.download";

    private static DownloadEngine instance;

    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<DownloadCallback> callbacks = new CopyOnWriteArrayList<DownloadCallback>();
    private final Map<String, Task> tasks = new ConcurrentHashMap<String, Task>();
    private volatile long refreshInterval = 1000;
    private volatile boolean debugMode;
    private volatile String downloadDir = "download";

    public static synchronized DownloadEngine getInstance() {
        if (instance == null) {
            instance = new DownloadEngine();
        }
        return instance;
    }

    private DownloadEngine() {
    }

    /** Minimum milliseconds between two progress updates of a task. */
    public void setRefreshInterval(long ms) {
        this.refreshInterval = ms;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /** Directory relative to the app's external files dir, or its files dir when there is none. */
    public void setDownloadDir(String relativeDir) {
        this.downloadDir = relativeDir;
    }

    /** Adds a callback; adding the same one again does nothing. */
    public void setDownloadCallback(DownloadCallback callback) {
        if (callback != null) {
            callbacks.addIfAbsent(callback);
        }
    }

    /**
     * Downloads url into the download dir as name. The outcome is reported through the callbacks:
     * onTaskRunning when url is already being downloaded, onFileExists when the file is there and
     * overwrite is false, onDownloadFailed with code 6 when wifiOnly is set and Wi-Fi is not
     * active, otherwise onDownloadStarted followed by progress and then finished or failed.
     */
    public synchronized void startDownload(final Context context, final String url, final String name,
            boolean wifiOnly, final boolean showNotification, boolean overwrite) {
        if (tasks.containsKey(url)) {
            log("already running: " + url);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadCallback cb : callbacks) {
                        cb.onTaskRunning(context, url);
                    }
                }
            });
            return;
        }
        File dir = getDir(context);
        if (dir == null) {
            postFailed(context, url, DownloadError.STORAGE_UNAVAILABLE);
            return;
        }
        final File file = new File(dir, name);
        if (file.exists() && !overwrite) {
            log("file exists: " + file);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (DownloadCallback cb : callbacks) {
                        cb.onFileExists(context, url, name, file.getPath());
                    }
                }
            });
            return;
        }
        if (wifiOnly && !NetworkUtils.isWifi(context)) {
            log("not on Wi-Fi: " + url);
            postFailed(context, url, DownloadError.NETWORK_FAILED);
            return;
        }

        final Task task = new Task(context, url, name, file);
        tasks.put(url, task);
        log("start: " + url + " -> " + file);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(task)) {
                    return;
                }
                for (DownloadCallback cb : callbacks) {
                    cb.onDownloadStarted(context, url, file.getPath());
                }
                if (showNotification) {
                    showNotification(task);
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                runTask(task);
            }
        });
    }

    /**
     * Creates the SDK's download notification channel on API 26 and later, and returns its id.
     */
    public static String notificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载", NotificationManager.IMPORTANCE_LOW));
        }
        return CHANNEL_ID;
    }

    /**
     * Lets go of a start request for url. With keepRunning, as after a refused second start, the
     * running download goes on; otherwise it is stopped, its partial file deleted and no further
     * callbacks made for it but onTaskRemoved.
     */
    public void releaseTask(final String url, boolean keepRunning) {
        final Task task = keepRunning ? null : tasks.remove(url);
        if (task == null) {
            return;
        }
        task.released = true;
        log("released: " + url);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cancelNotification(task);
                for (DownloadCallback cb : callbacks) {
                    cb.onTaskRemoved(url);
                }
            }
        });
    }

    /** Runs on a pool thread: downloads to the ".tmp" file, then renames it to the target. */
    private void runTask(final Task task) {
        if (task.released) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            log("connecting: " + task.url);
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            log("HTTP " + status + ": " + task.url);
            if (status < 200 || status > 299) {
                fail(task, DownloadError.SERVER_ERROR.code, DownloadError.SERVER_ERROR.message + " (HTTP " + status + ")");
                return;
            }
            long total = conn.getContentLength();
            long size = 0;
            long startTime = System.currentTimeMillis();
            long lastUpdate = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(task.tmpFile);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while (!task.released && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    size += n;
                    long now = System.currentTimeMillis();
                    if (now - lastUpdate >= refreshInterval) {
                        lastUpdate = now;
                        postProgress(task, size, total, now - startTime);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (task.released) {
                task.tmpFile.delete();
                log("stopped after release: " + task.url);
                return;
            }
            task.file.delete();
            if (!task.tmpFile.renameTo(task.file)) {
                fail(task, DownloadError.FILE_WRITE_FAILED.code, DownloadError.FILE_WRITE_FAILED.message);
                return;
            }
            log("finished: " + task.file);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!tasks.remove(task.url, task)) {
                        return;
                    }
                    cancelNotification(task);
                    for (DownloadCallback cb : callbacks) {
                        cb.onDownloadFinished(task.context, task.url, task.file.getPath());
                    }
                    notifyIfQueueEmpty();
                }
            });
        } catch (MalformedURLException e) {
            fail(task, DownloadError.INVALID_URL.code, DownloadError.INVALID_URL.message);
        } catch (IOException e) {
            Log.w(TAG, "download failed: " + task.url, e);
            fail(task, DownloadError.NETWORK_FAILED.code, DownloadError.NETWORK_FAILED.message);
        } catch (RuntimeException e) {
            // For example a url that is not http, so the task does not stay recorded forever.
            Log.w(TAG, "download failed: " + task.url, e);
            fail(task, DownloadError.UNKNOWN.code, DownloadError.UNKNOWN.message);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Deletes the partial file, then on the main thread forgets the task and reports the error. */
    private void fail(final Task task, final int code, final String msg) {
        task.tmpFile.delete();
        log("failed: " + task.url + ": " + msg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!tasks.remove(task.url, task)) {
                    return;
                }
                cancelNotification(task);
                for (DownloadCallback cb : callbacks) {
                    cb.onDownloadFailed(task.context, task.url, code, msg);
                }
                notifyIfQueueEmpty();
            }
        });
    }

    /** Reports a failure that happened before a task was recorded. */
    private void postFailed(final Context context, final String url, final DownloadError error) {
        log("failed: " + url + ": " + error.message);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DownloadCallback cb : callbacks) {
                    cb.onDownloadFailed(context, url, error.code, error.message);
                }
            }
        });
    }

    private void postProgress(final Task task, final long size, final long total, final long totalTime) {
        final float percent = total > 0 ? size * 100f / total : 0f;
        final float speed = totalTime > 0 ? size * 1000f / totalTime : 0f;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isCurrent(task)) {
                    return;
                }
                for (DownloadCallback cb : callbacks) {
                    cb.onProgress(task.context, task.url, task.name, percent, size, total, speed, totalTime);
                }
                Notification notification = task.notification;
                if (notification != null) {
                    notification.contentView.setProgressBar(android.R.id.progress, 100, (int) percent, total <= 0);
                    for (DownloadCallback cb : callbacks) {
                        cb.onNotificationUpdated(task.context, task.url, task.name, notification);
                    }
                    getNotificationManager(task.context).notify(task.url.hashCode(), notification);
                }
            }
        });
    }

    private void notifyIfQueueEmpty() {
        if (tasks.isEmpty()) {
            for (DownloadCallback cb : callbacks) {
                cb.onQueueEmpty();
            }
        }
    }

    /**
     * Main thread. Builds the ongoing progress notification, lets the callbacks adjust it through
     * onNotificationCreated, then shows it with the id url.hashCode().
     */
    private void showNotification(Task task) {
        try {
            NotificationManager nm = getNotificationManager(task.context);
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new Notification.Builder(task.context, notificationChannel(task.context));
            } else {
                builder = new Notification.Builder(task.context);
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(task.name)
                    .setOngoing(true)
                    .setProgress(100, 0, false);
            Notification notification = builder.build();
            // Built notifications leave contentView null since API 24, and callers draw on it.
            if (notification.contentView == null) {
                notification.contentView = builder.createContentView();
            }
            for (DownloadCallback cb : callbacks) {
                cb.onNotificationCreated(task.context, task.url, notification);
            }
            nm.notify(task.url.hashCode(), notification);
            task.notification = notification;
        } catch (Exception e) {
            Log.w(TAG, "notification failed: " + task.url, e);
        }
    }

    private void cancelNotification(Task task) {
        if (task.notification != null) {
            getNotificationManager(task.context).cancel(task.url.hashCode());
        }
    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private boolean isCurrent(Task task) {
        return tasks.get(task.url) == task;
    }

    /** The download dir, created if needed, or null when it cannot be created. */
    private File getDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, downloadDir);
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    private void log(String msg) {
        if (debugMode) {
            Log.d(TAG, msg);
        }
    }

    /** One download. notification is only touched on the main thread. */
    private static class Task {
        final Context context;
        final String url;
        final String name;
        final File file;
        final File tmpFile;
        volatile boolean released;
        Notification notification;

        Task(Context context, String url, String name, File file) {
            this.context = context;
            this.url = url;
            this.name = name;
            this.file = file;
            this.tmpFile = new File(file.getPath() + ".tmp");
        }
    }
}
