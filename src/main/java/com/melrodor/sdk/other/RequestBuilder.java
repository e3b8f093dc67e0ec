package com.melrodor.sdk.other;

/**
 * Handed to a callback's onPrepare, which may set the body the request sends.
 */
public class RequestBuilder {

    private Object body;

    public void setBody(Object body) {
        this.body = body;
    }

    Object getBody() {
        return body;
    }
}
