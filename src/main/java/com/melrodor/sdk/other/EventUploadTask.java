package com.melrodor.sdk.other;

import java.util.List;

/**
 * Callback for uploading one batch of report events.
 */
class EventUploadTask extends RequestCallback<ReportRequest> {
    List<ReportEvent> events;
    final EventReporter reporter;

    public EventUploadTask(EventReporter reporter, List<ReportEvent> events) {
        super();
        this.reporter = reporter;
        this.events = events;
    }

    @Override
    public void onPrepare(RequestBuilder rb) {
        super.onPrepare(rb);
        ReportRequest request = new ReportRequest();
        request.events = events;
        rb.setBody(request);
    }

    /**
     * Observers get the whole batch once the request succeeds.
     */
    @Override
    public void onSuccess(ReportRequest rt, Request info,Object result) {
        for (EventListener listener : reporter.observers) {
            listener.onEventsSent(events);
        }
    }

    /**
     * On failure the batch goes back into the stored cache, so a later resume can send it again;
     * observers hear it as still sending.
     */
    @Override
    public void onFailure(ReportRequest request, Request info, ErrorCode error) {
        super.onFailure(request, info, error);
        reporter.mergeCachedEvents(events);
        for (EventListener listener : reporter.observers) {
            listener.onEventsSending(events);
        }
    }

}
