/*
 * Posts to /session; the body and handling come from Request.
 */
package com.melrodor.sdk.other;

/** 会话上报 */
public class SessionSender extends Request {

    @Override
    protected String getPath() {
        return "/session";
    }
}
