package com.melrodor.sdk.other;

import android.graphics.Bitmap;

public class BitmapUtil {
    /** Default maximum side length in pixels. */
    public static final int DEFAULT_OPTION = 1024;

    /**
     * Scales the bitmap down proportionally when its larger side exceeds option pixels. Smaller
     * bitmaps are returned as is, and null gives null.
     */
    public static Bitmap process(Bitmap source, int option) {
        if (source == null) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int maxSide = Math.max(width, height);
        if (maxSide <= option) {
            return source;
        }
        float scale = (float) option / maxSide;
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
    }
}
