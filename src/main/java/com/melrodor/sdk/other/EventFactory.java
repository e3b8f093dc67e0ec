/*
 * Static builders for ReportEvent objects that are handed to EventReporter. Events about a given
 * ad carry its token and billing mode. Events not tied to an ad use billing mode 0 and no token.
 * Some builders add extras such as the package name, the app id or a clamped duration.
 */
package com.melrodor.sdk.other;

public class EventFactory {

    static ReportEvent buildActivatedEvent(AdTask ad) {
        // Sent by InstalledAdManager.onAdInstalled right after it launches the newly installed
        // app.
        ReportEvent event = new ReportEvent(EventType.APP_ACTIVATED.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        event.putExtra("app_package_name", ad.appPackageName);
        return event;
    }

    /**
     * Sent by InstalledAdManager.onAdInstalled when an installed package matches a stored ad; it
     * is the only builder that adds the app id.
     */
    static ReportEvent buildInstalledEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALLED.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        event.putExtra("app_id", ad.appId);
        event.putExtra("app_package_name", ad.appPackageName);
        return event;
    }

    static ReportEvent buildDownloadStartEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_START.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        return event;
    }

    static ReportEvent buildDownloadCompletedEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_COMPLETED.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        event.putExtra("app_package_name", ad.appPackageName);
        return event;
    }

    static ReportEvent buildInstallOpenEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALL_OPEN.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        return event;
    }

    /**
     * Negative durations are clamped to zero: -5 is reported as 0, and 1200 stays 1200.
     */
    static ReportEvent buildLaunchDurationEvent(int duration) {
        ReportEvent event = new ReportEvent(EventType.APP_LAUNCH_DURATION.code);
        event.setBillingMode(0);
        event.putExtra("duration", duration > 0 ? duration : 0);
        return event;
    }

    /**
     * 获取一条广告信息事件
     */
    public static ReportEvent buildAdFetchedEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.AD_FETCHED.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        return event;
    }

    /**
     * 下载一条广告信息事件
     */
    public static ReportEvent buildAdResDownloadedEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.AD_RES_DOWNLOADED.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        return event;
    }

    /**
     * 网络请求广告信息事件
     */
    public static ReportEvent buildAdRequestStartEvent() {
        ReportEvent event = new ReportEvent(EventType.AD_REQUEST_START.code);
        event.setBillingMode(0);
        return event;
    }

    /**
     * 弹出广告界面事件
     */
    public static ReportEvent buildAdScreenOpenEvent() {
        ReportEvent event = new ReportEvent(EventType.AD_SCREEN_OPEN.code);
        event.setBillingMode(0);
        return event;
    }

    /**
     * 关闭页面事件(上报存在时长)
     * @param duration 存在时间
     */
    public static ReportEvent buildAdScreenClosedEvent(long duration) {
        ReportEvent event = new ReportEvent(EventType.AD_SCREEN_CLOSED.code);
        event.setBillingMode(0);
        event.putExtra("duration", duration > 0 ? duration : 0);
        return event;
    }

    /**
     * Builds the start marker for an ad's display, carrying that ad's token and billing mode.
     */
    public static ReportEvent buildAdDisplayStartEvent(AdTask ad) {
        ReportEvent event = new ReportEvent(EventType.AD_DISPLAY_START.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        return event;
    }

    /**
     * Pairs with buildAdDisplayStartEvent for the same ad; any negative duration is sent as 0.
     */
    public static ReportEvent buildAdDisplayEndEvent(AdTask ad, long duration) {
        ReportEvent event = new ReportEvent(EventType.AD_DISPLAY_END.code, ad.adToken);
        event.setBillingMode(ad.adBillingMode);
        event.putExtra("duration", duration > 0 ? duration : 0);
        return event;
    }
}
