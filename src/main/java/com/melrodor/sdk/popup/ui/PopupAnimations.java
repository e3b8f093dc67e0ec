package com.melrodor.sdk.popup.ui;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

/**
 * Animations of the popup: the entry of the whole popup and the in and out of its page switchers.
 */
public final class PopupAnimations {
    private static final long DURATION = 300;

    private PopupAnimations() {
    }

    /** Grows from half size around the centre while fading in. */
    public static Animation createEntryAnimation() {
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
        set.addAnimation(new AlphaAnimation(0f, 1f));
        set.setDuration(DURATION);
        return set;
    }

    /** Fade in. The context is not used. */
    public static Animation createInAnimation(Context context) {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(DURATION);
        return animation;
    }

    /** Fade out. The context is not used. */
    public static Animation createOutAnimation(Context context) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(DURATION);
        return animation;
    }
}
