/*
 * Callbacks from EventQueue: one call per added event, and one call per batch after a send
 * succeeds or fails.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.ReportEvent;

import java.util.List;

public interface EventListener {

    void onEventAdded(ReportEvent event);

    void onEventsSent(List<ReportEvent> events);

    void onEventsFailed(List<ReportEvent> events);

}
