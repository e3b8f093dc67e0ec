/*
 * Request for the client ID, sent on path /client_id.
 */
package com.melrodor.sdk.other;

/** 请求 Client ID */
public class ClientIdRequest extends Request {

    @Override
    protected String getPath() {
        return "/client_id";
    }
}
