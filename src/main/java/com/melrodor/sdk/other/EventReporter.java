/*
 * Singleton queue for report events. addEvent adds each event to pendingEvents. If the event is
 * immediate or the device is on Wi-Fi, flushEvents passes a copy of the whole queue to a
 * ReportSender with an EventUploadTask callback. Batches that fail are merged into cachedEvents
 * and stored under a fixed key. loadCachedEvents reads that store and, if anything is there,
 * schedules a ResumeReportTask to send it again.
 */
package com.melrodor.sdk.other;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class EventReporter {
    private static EventReporter instance;
    private Vector<ReportEvent> pendingEvents = new Vector<ReportEvent>();
    List<ReportEvent> cachedEvents = new ArrayList<ReportEvent>();
    List<EventListener> observers = Collections.synchronizedList(new ArrayList<EventListener>());
    private ListStore storage = new ListStore();

    public static EventReporter getInstance() {
        if (instance == null) {
            instance = new EventReporter();
        }
        return instance;
    }

    private EventReporter() {
        super();
    }

    public void addEvent(ReportEvent event) {
        pendingEvents.add(event);
        // Otherwise the event waits. For example, three ordinary events on mobile data stay
        // queued, and a fourth immediate one sends all four as one batch.
        if (event.isImmediate() || NetworkUtils.isWifi(SdkContext.getInstance().getContext())) {
            flushEvents();
        }

        // Observers hear about the event after any flush has started, whether or not it was sent.
        for (EventListener listener : observers) {
            listener.onEventAdded(event);
        }
    }

    public synchronized void flushEvents() {
        if (pendingEvents.size() > 0) {
            ReportSender task = new ReportSender();
            // The batch is copied before the queue is cleared, so the upload keeps its events
            // while new ones keep queuing. Both hold the vector's lock, so none is cleared unsent.
            synchronized (pendingEvents) {
                task.setCallback(new EventUploadTask(this, new ArrayList<ReportEvent>(pendingEvents)));
                pendingEvents.clear();
            }
            task.execute();
        }
    }

    synchronized void loadCachedEvents() {
        // Replaces the whole list with the stored one, so events merged in memory before this call
        // are dropped unless they were already saved.
        cachedEvents = storage.load(SdkContext.getInstance().getContext(),
                "com.melrodor.sdk.popup.r",
                ReportEvent.class);
        if (cachedEvents.size() > 0) {
            scheduleResume();
        }
    }

    /**
     * Only refreshes the queued events in place; nothing is sent or removed.
     */
    void dispatchPending() {
        for (ReportEvent event : pendingEvents) {
            event.refresh();
        }
    }

    void mergeCachedEvents(List<ReportEvent> events) {
        // The reporter's lock, as loadCachedEvents replaces the list itself.
        synchronized (this) {
            // Walking backwards appends a batch in reverse order and skips events already present
            // by equals: with cache [b] and batch [a, b, c], the cache becomes [b, c, a].
            for (int i = events.size() - 1; i >= 0; i--) {
                ReportEvent event = events.get(i);
                if (!cachedEvents.contains(event)) {
                    cachedEvents.add(event);
                }
            }
            // Saving on every merge keeps a failed batch in storage across restarts until
            // ResumeReportTask takes it.
            saveCachedEvents();
        }
    }

    private synchronized void scheduleResume() {
        TaskExecutor.getInstance().execute("resumeReportEvents", new ResumeReportTask(this));
    }

    /**
     * Writes the current cachedEvents under the same key that loadCachedEvents reads.
     */
    final synchronized void saveCachedEvents() {
        storage.save(SdkContext.getInstance().getContext(), "com.melrodor.sdk.popup.r", cachedEvents);
    }
}
