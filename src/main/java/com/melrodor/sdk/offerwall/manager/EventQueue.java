package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.ListStore;
import com.melrodor.sdk.other.NetworkUtils;
import com.melrodor.sdk.other.ReportEvent;
import com.melrodor.sdk.other.ReportSender;
import com.melrodor.sdk.other.SdkContext;
import com.melrodor.sdk.other.TaskExecutor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Collects report events and sends them in batches. Batches that fail are stored under
 * "com.melrodor.sdk.offerwall.r" for a later resend.
 */
public class EventQueue {

    private static EventQueue instance;

    private Vector<ReportEvent> pendingEvents;

    List<ReportEvent> persistedEvents;

    List<EventListener> listeners;

    private ListStore store;

    public static EventQueue getInstance() {
        if (instance == null) {
            instance = new EventQueue();
        }
        return instance;
    }

    private EventQueue() {
        pendingEvents = new Vector<ReportEvent>();

        listeners = new ArrayList<EventListener>();
        persistedEvents = new ArrayList<ReportEvent>();
        // The wrapper synchronizes single calls only; iterating the list is not covered by it.
        listeners = Collections.synchronizedList(listeners);

        store = new ListStore();
    }

    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void addEvent(ReportEvent event) {
        pendingEvents.add(event);
        // An immediate event or a send-now policy flushes everything pending, including events
        // queued earlier.
        if (event.isImmediate() || NetworkUtils.isWifi(SdkContext.getInstance().getContext())) {
            flushPendingEvents();
        }
        // Listeners are told after any flush, so they may hear of an event that was already handed
        // to a sender.
        synchronized (listeners) {
            for (EventListener listener : listeners) {
                listener.onEventAdded(event);
            }
        }
    }

    synchronized public void flushPendingEvents() {
        if (pendingEvents.size() > 0) {
            ReportSender task = new ReportSender();
            // The sender gets a copy, so the clear below cannot empty the batch being sent. Both
            // hold the vector's lock, so an event added meanwhile is not cleared unsent.
            synchronized (pendingEvents) {
                task.setCallback(new ReportEventsTask(this, new ArrayList<ReportEvent>(pendingEvents)));
                pendingEvents.clear();
            }
            task.execute();
        }
    }

    /**
     * Replaces the in-memory stored list with what is on disk. A non-empty load schedules a
     * resend.
     */
    synchronized void loadPersistedEvents() {
        persistedEvents = store.load(SdkContext.getInstance().getContext(), "com.melrodor.sdk.offerwall.r", ReportEvent.class);
        if (persistedEvents.size() > 0) {
            scheduleResume();
        }
    }

    void releasePendingEvents() {
        for (ReportEvent event : pendingEvents) {
            event.refresh();
        }
    }

    // keeps events that failed to send so they are retried later
    void restoreEvents(List<ReportEvent> events) {
        // The queue's lock, as loadPersistedEvents replaces the list itself.
        synchronized (this) {
            // Events already stored are skipped, so a batch that fails twice is not kept twice.
            // The backward walk appends in reverse; for example, a failed [a, b] on an empty list
            // becomes [b, a].
            for (int i = events.size() - 1; i >= 0; i--) {
                ReportEvent event = events.get(i);
                if (!persistedEvents.contains(event)) {
                    persistedEvents.add(event);
                }
            }
            savePersistedEvents();
        }
    }

    synchronized private void scheduleResume() {
        TaskExecutor.getInstance().execute("resumeReportEvents", new ResumeEventsTask(this));
    }

    synchronized final void savePersistedEvents() {
        store.save(SdkContext.getInstance().getContext(), "com.melrodor.sdk.offerwall.r", persistedEvents);
    }
}
