/*
 * Holds one event for the report request, with its public fields serialized under their JsonKey
 * names. The creation moment is fixed in local seconds when the object is built. refresh() sets
 * time to that value plus SdkConfig's current offset, so calling it again after the offset changes
 * restamps the event without moving its moment.
 */
package com.melrodor.sdk.other;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One reported event. Its time is in server seconds: the local time plus the server's offset,
 * stamped again by refresh() once the offset is known.
 */
public class ReportEvent {

    @JsonKey(name = "type")
    public int type;

    @JsonKey(name = "ad_token")
    public String adToken;

    @JsonKey(name = "billing_mode")
    public int billingMode;

    @JsonKey(name = "time")
    public long time;

    @JsonKey(name = "extras")
    public Map<String, Object> extras = new LinkedHashMap<String, Object>();

    private final long localTime = System.currentTimeMillis() / 1000;

    public ReportEvent() {
    }

    public ReportEvent(int type) {
        this(type, null);
    }

    public ReportEvent(int type, String adToken) {
        this.type = type;
        this.adToken = adToken;
        refresh();
    }

    public void setBillingMode(int billingMode) {
        this.billingMode = billingMode;
    }

    public void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Looks the type up among EventType's codes; an unknown code counts as not immediate.
     */
    public boolean isImmediate() {
        for (EventType eventType : EventType.values()) {
            if (eventType.code == type) {
                return eventType.immediate;
            }
        }
        return false;
    }

    public void refresh() {
        time = localTime + SdkConfig.getInstance().getTimeOffset();
    }
}
