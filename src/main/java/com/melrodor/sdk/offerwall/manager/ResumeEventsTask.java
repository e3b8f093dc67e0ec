/*
 * Background job that resends events persisted from failed batches. Under the queue's lock it
 * takes a copy, clears and saves the empty list, then sends the copy as one batch.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.BackgroundTask;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.ReportSender;

import java.util.ArrayList;
import java.util.List;

class ResumeEventsTask extends BackgroundTask {

    final EventQueue queue;

    ResumeEventsTask(EventQueue eventQueue) {
        this.queue = eventQueue;
    }

    @Override
    public Object doInBackground(Object... objects) {
        synchronized (queue) {
            List<ReportEvent> events = new ArrayList<ReportEvent>(queue.persistedEvents);
            queue.persistedEvents.clear();
            // The stored list is emptied before sending; if the send fails, ReportEventsTask puts
            // the batch back through restoreEvents.
            queue.savePersistedEvents();
            if (events.size() > 0) {
                ReportSender task = new ReportSender();
                task.setCallback(new ReportEventsTask(queue, events));
                task.execute();
            }
        }
        return null;
    }
}
