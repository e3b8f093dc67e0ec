/*
 * Request callback for one batch of report events. It puts the batch into the request body and
 * tells the queue's listeners on success. On failure it hands the batch back to the queue for
 * persisting before telling them.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.ErrorCode;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.ReportRequest;
import com.melrodor.sdk.other.Request;
import com.melrodor.sdk.other.RequestBuilder;
import com.melrodor.sdk.other.RequestCallback;

import java.util.List;

class ReportEventsTask extends RequestCallback<ReportRequest> {

    List<ReportEvent> events;

    final EventQueue queue;

    public ReportEventsTask(EventQueue eventQueue, List<ReportEvent> events) {
        this.queue = eventQueue;
        this.events = events;
    }

    @Override
    public void onPrepare(RequestBuilder builder) {
        super.onPrepare(builder);
        ReportRequest request = new ReportRequest();
        request.events = events;
        builder.setBody(request);
    }

    @Override
    public void onSuccess(ReportRequest result, Request source, Object extra) {
        for (EventListener listener : queue.listeners) {
            listener.onEventsSent(events);
        }
    }

    @Override
    public void onFailure(ReportRequest result, Request source, ErrorCode error) {
        super.onFailure(result, source, error);
        // Restored before the listeners run, so the batch is already stored for resending when
        // onEventsFailed fires.
        queue.restoreEvents(events);
        for (EventListener listener : queue.listeners) {
            listener.onEventsFailed(events);
        }
    }

}
