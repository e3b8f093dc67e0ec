package com.melrodor.sdk.other;

import android.content.Context;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Byte cache for images. The memory cache is always used; the disk cache is used only after init
 * and while enabled. Disk files are named by the hex MD5 of the key.
 */
public class CacheManager {
    private static final String TAG = "CacheManager";
    private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;

    private static CacheManager instance;

    private final LruCache<String, byte[]> memoryCache = new LruCache<String, byte[]>(MEMORY_CACHE_SIZE) {
        @Override
        protected int sizeOf(String key, byte[] value) {
            return value.length;
        }
    };
    private volatile File cacheDir;
    private volatile boolean enabled = true;

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    private CacheManager() {
    }

    /** Sets the disk cache directory to dirName under the app's cache directory. */
    public void init(Context context, String dirName) {
        File dir = new File(context.getCacheDir(), dirName);
        dir.mkdirs();
        cacheDir = dir;
    }

    /** Turns the disk cache on or off. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Returns the cached bytes from memory, else from disk, or null. */
    public byte[] get(String key) {
        if (key == null) {
            return null;
        }
        byte[] data = memoryCache.get(key);
        if (data != null) {
            return data;
        }
        File file = diskFile(key);
        if (file == null || !file.isFile()) {
            return null;
        }
        data = readFile(file);
        if (data != null) {
            memoryCache.put(key, data);
        }
        return data;
    }

    public void put(String key, byte[] data) {
        if (key == null || data == null) {
            return;
        }
        memoryCache.put(key, data);
        File file = diskFile(key);
        if (file != null) {
            writeFile(file, data);
        }
    }

    /** The disk file for key, or null when the disk cache is off or not initialised. */
    private File diskFile(String key) {
        File dir = cacheDir;
        if (!enabled || dir == null) {
            return null;
        }
        return new File(dir, md5(key));
    }

    private static byte[] readFile(File file) {
        try {
            return Request.readAll(new FileInputStream(file));
        } catch (IOException e) {
            Log.w(TAG, "read failed: " + file, e);
            return null;
        }
    }

    /** Writes to a temporary file first, so a partly written file is never read back. */
    private static void writeFile(File file, byte[] data) {
        File tmp = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "write failed: " + file, e);
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }

    private static String md5(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 is always available.
            throw new IllegalStateException(e);
        }
    }
}
