package com.melrodor.sdk.other;

/**
 * Kinds of report event. Immediate events are sent at once instead of waiting for a batch.
 */
public enum EventType {
    APP_ACTIVATED(1, true),
    APP_INSTALLED(2, true),
    APP_DOWNLOAD_START(3, false),
    APP_DOWNLOAD_COMPLETED(4, false),
    APP_INSTALL_OPEN(5, false),
    APP_LAUNCH_DURATION(6, false),
    AD_REQUEST_START(7, false),
    AD_FETCHED(8, false),
    AD_RES_DOWNLOADED(9, false),
    AD_DISPLAY_START(10, false),
    AD_DISPLAY_END(11, false),
    AD_SCREEN_OPEN(12, false),
    AD_SCREEN_CLOSED(13, false);

    public final int code;

    final boolean immediate;

    EventType(int code, boolean immediate) {
        this.code = code;
        this.immediate = immediate;
    }
}
