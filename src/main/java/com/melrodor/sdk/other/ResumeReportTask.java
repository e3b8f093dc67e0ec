/*
 * Background job scheduled by EventReporter.loadCachedEvents. Under the reporter's lock, it copies
 * the cached events, empties and saves the cache, then sends the copy as one batch through
 * ReportSender. If the batch fails, EventUploadTask merges it back into the cache.
 */
package com.melrodor.sdk.other;

import java.util.ArrayList;
import java.util.List;

class ResumeReportTask extends BackgroundTask {
    final EventReporter reporter;

    ResumeReportTask(EventReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public Object doInBackground(Object... args) {
        // The reporter's lock keeps mergeCachedEvents and loadCachedEvents from changing the list
        // between the copy and the clear.
        synchronized (reporter) {
            List<ReportEvent> clonedEvents = new ArrayList<ReportEvent>(reporter.cachedEvents);
            // The stored cache is emptied before the upload starts; the events return to it only
            // through EventUploadTask.onFailure.
            reporter.cachedEvents.clear();
            reporter.saveCachedEvents();
            if (clonedEvents.size() > 0) {
                ReportSender task = new ReportSender();
                task.setCallback(new EventUploadTask(reporter, clonedEvents));
                task.execute();
            }
        }
        return null;
    }
}
