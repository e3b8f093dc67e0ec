/*
 * Watches the event queue's successful batches. When a batch holds an app-activated event and an
 * activation callback is set, it starts one request whose reply reaches that callback through
 * ActivationCallback.
 */
package com.melrodor.sdk.offerwall.manager;

import com.melrodor.sdk.other.EventType;
import com.melrodor.sdk.other.ReportEvent;

import java.util.List;

class ActivationWatcher implements EventListener {

    final OfferWallManager manager;

    ActivationWatcher(OfferWallManager offerWallManager) {
        this.manager = offerWallManager;
    }

    @Override
    public void onEventAdded(ReportEvent event) {

    }

    @Override
    public void onEventsSent(List<ReportEvent> events) {
        for (ReportEvent event : events) {
            if (event.type == EventType.APP_ACTIVATED.code) {
                if (manager.activationCallback != null) {
                    PendingActivationRequester.getInstance().request(new ActivationCallback(this));
                }
                // Stops at the first match, so a batch with several activation events makes only
                // one request.
                break;
            }
        }
    }

    @Override
    public void onEventsFailed(List<ReportEvent> events) {
    }
}
