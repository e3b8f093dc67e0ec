/*
 * Decodes image byte arrays into Bitmaps, optionally shrinking them. With zooming, a bounds-only
 * pass reads the image size, calculateSampleSize picks a whole-number subsample, and a density
 * ratio then scales the result toward the target pixel count; without it the bytes are decoded as
 * they are. A decode failure yields null, and in the zooming path an out-of-memory error is caught
 * and also yields null.
 */
package com.melrodor.sdk.other;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

public class BitmapDecoder {
    /**
     * 解码图片，通过byte数组传入
     * 
     * @param data
     *            图片byte数组
     * @param ifZooming
     *            是否缩放，true为缩放，false为不缩放
     * @param width
     *            计算采样率用的最小边长，-1表示不限制
     * @param height
     *            目标最大像素数，-1表示不限制
     * @return 如果能读取到图片那么返回解码后的bitmap，如果读取不到图片就返回null
     */
    public static Bitmap decodeBitmap(byte[] data, boolean ifZooming,
            int width, int height) {
        Bitmap bitmap = null;
        Options opt = new Options();
        if (ifZooming) {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels.
            opt.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opt);

            opt.inSampleSize = calculateSampleSize(opt, width, height);

            // inNativeAlloc 不一定存在，存在时通过反射设置
            try {
                // The field is looked up by reflection, and a missing field or any other exception
                // is ignored.
                Field f = Options.class.getField("inNativeAlloc");
                f.setBoolean(opt, true);
            } catch (Exception e) {
            }

            // 根据图片的SIZE进行一次当前的比例计算
            double imageScale = Math.sqrt(opt.outWidth * opt.outHeight
                    / Math.pow(opt.inSampleSize, 2));
            double sampleScale = Math.sqrt(height);

            // 采样过或图片比目标大时，通过密度比进行缩放
            if (opt.inSampleSize > 1 || imageScale > sampleScale) {
                opt.inDensity = (int) imageScale;
                opt.inTargetDensity = (int) sampleScale;
                opt.inScaled = true;
            }
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            opt.inJustDecodeBounds = false;
            ByteArrayInputStream inputStream = null;
            try {
                inputStream = new ByteArrayInputStream(data);
                bitmap = BitmapFactory
                        .decodeStream(inputStream, null, opt);
            } catch (OutOfMemoryError e) {

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {

                }
            }

        } else {
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length,
                    opt);
        }
        return bitmap;
    }

    /**
     * 计算出当前这张图片的SampleSize
     */
    public static int calculateSampleSize(Options options, int minSideLength,
            int maxNumOfPixels) {
        int initialSize = computeRawSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * 计算未取整的原始SampleSize
     */
    private static int computeRawSampleSize(Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest factor that brings the pixel count under the cap, e.g.
        // 1000x800 with cap 90000 gives floor(2.98) = 2; upperBound is the largest factor keeping
        // both sides at least minSideLength, e.g. 100 gives min(10, 8) = 8; -1 disables each
        // bound.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.floor(Math
                .sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
}
