/*
 * Body of the event report: the common parameters plus a list of events.
 */
package com.melrodor.sdk.other;

import java.util.List;

/** 事件上报请求 */
public class ReportRequest extends CommonParams {

    @JsonKey(name = "events")
    public List<ReportEvent> events;
}
