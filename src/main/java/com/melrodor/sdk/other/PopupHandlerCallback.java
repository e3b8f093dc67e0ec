/*
 * Handles the delayed close-button message: unless the popup has detached it builds the button and
 * adds it to the ad card. It returns true only for that message, leaving any other to the
 * Handler's own handling.
 */
package com.melrodor.sdk.other;

import android.os.Handler;
import android.os.Message;

class PopupHandlerCallback implements Handler.Callback {
    static final int MSG_CREATE_CLOSE_BTN = 101;
    final AdPopupView popup;

    PopupHandlerCallback(AdPopupView adPopupView) {
        this.popup = adPopupView;
    }

    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_CREATE_CLOSE_BTN) {
            if (!popup.detached) {
                popup.closeButton = popup.createCloseButton();
                popup.adLayout.addView(popup.closeButton);
            }
            return true;
        }
        return false;
    }
}
