/*
 * Builds a StateListDrawable from two asset images: one for the pressed and enabled state, and one
 * for every other state.
 */
package com.melrodor.sdk.other;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

public class SelectorDrawables {

    public static StateListDrawable createSelector(Context context, String pressed, String normal){
        // loadAssetDrawable returns null when an asset cannot be opened, and that null is passed
        // on as the drawable for its state.
        Drawable pressedDrawable = AssetDrawables.loadAssetDrawable(context,pressed);
        Drawable normalDrawable = AssetDrawables.loadAssetDrawable(context,normal);
        return SelectorDrawables.buildStateList(pressedDrawable, normalDrawable);
    }

    private static StateListDrawable buildStateList(Drawable pressedDrawable, Drawable normalDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_enabled }, pressedDrawable);
        // An empty state set matches any state. StateListDrawable picks the first matching entry,
        // so this one must come last or it would hide the pressed image.
        drawable.addState(new int[] {}, normalDrawable);
        return drawable;
    }
}
