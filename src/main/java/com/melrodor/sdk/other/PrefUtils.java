package com.melrodor.sdk.other;

import android.content.Context;

/**
 * Reads and writes strings in named private preferences.
 */
public final class PrefUtils {

    private PrefUtils() {
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getString(Context context, String name, String key) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void putString(Context context, String name, String key, String value) {
        context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
