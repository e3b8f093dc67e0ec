/*
 * Maps three broadcasts to popup actions: the close action finishes the activity unless the popup
 * is locked, screen off pauses the display timer and user present resumes it.
 */
package com.melrodor.sdk.other;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class PopupEventReceiver extends BroadcastReceiver {
    final AdPopupView popup;

    PopupEventReceiver(AdPopupView adPopupView) {
        this.popup = adPopupView;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.lostip.sdk.popup.action.close") && !popup.locked) {
            popup.activity.finish();
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            popup.pauseTimer();
        } else if (action.equals(Intent.ACTION_USER_PRESENT)) {
            popup.resumeTimer();
        }
    }
}
