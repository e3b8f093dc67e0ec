package com.melrodor.sdk.popup.ui;

/**
 * Told by ScrollLayout when the user moves to another page.
 */
public interface OnViewChangeListener {
    void onPageChanged(int newIndex);
}
