/*
 * Observer of EventReporter: called for each event as it is queued, with a batch whose upload
 * failed (onEventsSending), and with a batch that was sent.
 */
package com.melrodor.sdk.other;

import java.util.List;

public interface EventListener
{
	public void onEventAdded(ReportEvent event);

	public void onEventsSending(List<ReportEvent> events);

	public void onEventsSent(List<ReportEvent> events);
}
