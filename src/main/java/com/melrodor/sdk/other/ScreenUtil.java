/*
 * Reads the display's width in pixels from the context's resources.
 */
package com.melrodor.sdk.other;

import android.content.Context;

public class ScreenUtil {

    /** Screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
