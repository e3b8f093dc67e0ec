/*
 * Opens a named file from the app's assets, decodes it and wraps the bitmap in a BitmapDrawable
 * tied to the context's resources. SelectorDrawables uses it for button states.
 */
package com.melrodor.sdk.other;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public final class AssetDrawables {

    public static Drawable loadAssetDrawable(Context context, String assetName) {
        Drawable d = null;
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                // BitmapFactory.decodeStream returns null for data it cannot decode, so the
                // drawable can exist yet hold no bitmap.
                d = new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return d;
    }
}
