/*
 * GZIP-packs and unpacks whole byte arrays in memory. compress closes the GZIP stream before
 * taking the buffer because the trailer is written only on close, and decompress reads the
 * inflated stream to its end through Request.readAll.
 */
package com.melrodor.sdk.other;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP compression of request and answer bodies.
 */
public final class CompressionUtil {

    private CompressionUtil() {
    }

    public static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        gzip.write(data);
        gzip.close();
        return out.toByteArray();
    }

    public static byte[] decompress(byte[] data) throws IOException {
        return Request.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
}
