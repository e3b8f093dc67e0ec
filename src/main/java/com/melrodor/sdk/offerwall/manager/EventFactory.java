/*
 * Builds the report events the SDK queues. Each ad-task event copies the ad token and billing mode
 * from the record, adds the extras its type carries, and ends with attachUid. The launch-duration
 * event has no token and uses billing mode 0.
 */
package com.melrodor.sdk.offerwall.manager;

import android.text.TextUtils;

import com.melrodor.sdk.other.AdTask;
import com.melrodor.sdk.other.EventType;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.SdkContext;

class EventFactory {

    static ReportEvent buildActivatedEvent(AdTask record) {
        ReportEvent event = new ReportEvent(EventType.APP_ACTIVATED.code, record.adToken);
        event.setBillingMode(record.adBillingMode);
        event.putExtra("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildInstalledEvent(AdTask record) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALLED.code, record.adToken);
        event.setBillingMode(record.adBillingMode);
        // Only the installed event carries app_id as well as the package name.
        event.putExtra("app_id", record.appId);
        event.putExtra("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildDownloadStartEvent(AdTask record) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_START.code, record.adToken);
        event.setBillingMode(record.adBillingMode);
        attachUid(event);
        return event;
    }

    static ReportEvent buildDownloadCompletedEvent(AdTask record) {
        ReportEvent event = new ReportEvent(EventType.APP_DOWNLOAD_COMPLETED.code, record.adToken);
        event.setBillingMode(record.adBillingMode);
        event.putExtra("app_package_name", record.appPackageName);
        attachUid(event);
        return event;
    }

    static ReportEvent buildInstallOpenEvent(AdTask record) {
        ReportEvent event = new ReportEvent(EventType.APP_INSTALL_OPEN.code, record.adToken);
        event.setBillingMode(record.adBillingMode);
        attachUid(event);
        return event;
    }

    /**
     * A zero or negative duration is sent as 0, so -500 becomes 0 while 1200 stays 1200.
     */
    static ReportEvent buildLaunchDurationEvent(int duration) {
        ReportEvent event = new ReportEvent(EventType.APP_LAUNCH_DURATION.code);
        event.setBillingMode(0);
        event.putExtra("duration", duration > 0 ? duration : 0);
        attachUid(event);
        return event;
    }

    /**
     * The user id is added only to events that isImmediate() marks, and only when SdkContext holds
     * a non-empty id; other events go out without app_uid.
     */
    private static void attachUid(ReportEvent event) {
        if (event.isImmediate() && !TextUtils.isEmpty(SdkContext.getInstance().getUserId())) {
            event.putExtra("app_uid", SdkContext.getInstance().getUserId());
        }
    }

}
