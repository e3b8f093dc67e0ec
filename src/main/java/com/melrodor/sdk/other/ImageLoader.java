package com.melrodor.sdk.other;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads images through CacheManager, downloading missing ones over HTTP when asked to.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";

    private static ImageLoader instance;

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    private ImageLoader() {
    }

    /**
     * Returns the image for url from the cache. When it is not cached and download is true, it is
     * fetched over HTTP and cached first, which blocks, so call it with true only on a background
     * thread. Returns null on any failure.
     */
    public Bitmap loadBitmap(String url, boolean download) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            byte[] data = CacheManager.getInstance().get(url);
            if (data == null && download) {
                data = fetch(url);
                if (data != null) {
                    CacheManager.getInstance().put(url, data);
                }
            }
            if (data == null) {
                return null;
            }
            return BitmapDecoder.decodeBitmap(data, false, -1, -1);
        } catch (Exception e) {
            Log.w(TAG, "load failed: " + url, e);
            return null;
        } catch (OutOfMemoryError e) {
            Log.w(TAG, "load failed: " + url, e);
            return null;
        }
    }

    /** Downloads url, returning null when the server does not answer 2xx. */
    private byte[] fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int status = conn.getResponseCode();
            if (status < 200 || status > 299) {
                Log.w(TAG, "HTTP " + status + ": " + url);
                return null;
            }
            return Request.readAll(conn.getInputStream());
        } finally {
            conn.disconnect();
        }
    }
}
