package com.melrodor.sdk.offerwall.manager;

import android.text.TextUtils;

import com.melrodor.sdk.other.AdRecord;
import com.melrodor.sdk.other.EventType;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.SdkContext;

/**
 * Builds report events from ad records. Every event except launch duration carries the record's ad
 * token and billing mode.
 */
class EventFactory {

    static ReportEvent buildActivatedEvent(AdRecord record) {
        ReportEvent event = new ReportEvent(EventType.APP_ACTIVATED.value, record.adToken);
        event.setBillingMode(record.adBillingMode.intValue());
        event.put("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildInstalledEvent(AdRecord record) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALLED.value, record.adToken);
        event.setBillingMode(record.adBillingMode.intValue());
        event.put("app_id", record.appId);
        event.put("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildDownloadStartEvent(AdRecord record) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_START.value, record.adToken);
        event.setBillingMode(record.adBillingMode.intValue());
        attachUid(event);
        return event;
    }

    static ReportEvent buildDownloadCompletedEvent(AdRecord record) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_COMPLETED.value, record.adToken);
        event.setBillingMode(record.adBillingMode.intValue());
        event.put("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildInstallOpenEvent(AdRecord record) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALL_OPEN.value, record.adToken);
        event.setBillingMode(record.adBillingMode.intValue());
        attachUid(event);
        return event;
    }

    /**
     * The launch-duration event has no ad token and billing mode 0. Non-positive durations are
     * reported as 0; for example, -5 becomes 0.
     */
    static ReportEvent buildLaunchDurationEvent(int duration) {
        ReportEvent event = new ReportEvent(Integer.valueOf(EventType.APP_LAUNCH_DURATION.value));
        event.setBillingMode(0);
        event.put("duration", duration > 0 ? duration : 0);
        attachUid(event);
        return event;
    }

    /**
     * The user id is attached only to immediate events, and only when a non-empty id is set.
     */
    private static void attachUid(ReportEvent event) {
        if (event.isImmediate() && !TextUtils.isEmpty(SdkContext.getInstance().getUserId())) {
            event.put("app_uid", SdkContext.getInstance().getUserId());
        }
    }

}
