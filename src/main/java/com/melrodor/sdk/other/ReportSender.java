/*
 * Posts to /report; the body and handling come from Request.
 */
package com.melrodor.sdk.other;

/** 事件上报 */
public class ReportSender extends Request {

    @Override
    protected String getPath() {
        return "/report";
    }
}
