/*
 * Writes SDK messages to Android's log under one fixed tag, with the caller's tag as a prefix;
 * every call stays silent until setEnabled(true).
 */
package com.melrodor.sdk.other;

import android.util.Log;

/**
 * The SDK's log, silent until the host allows it.
 */
public final class Logger {

    private static final String TAG = "MelrodorSdk";

    /**
     * Volatile, so a switch made on one thread is seen by logging calls on others.
     */
    private static volatile boolean enabled;

    private Logger() {
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(TAG, tag + ": " + msg);
        }
    }

    public static void error(String tag, String msg, String detail) {
        if (enabled) {
            Log.e(TAG, tag + ": " + msg + " " + detail);
        }
    }
}
