package com.melrodor.sdk.other;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Hears one request. onPrepare runs when the request starts, onResponse on the background thread
 * with the parsed answer of type T, then onSuccess or onFailure on the main thread.
 */
public abstract class RequestCallback<T> {

    public void onPrepare(RequestBuilder builder) {
    }

    /**
     * Returns what onSuccess receives as its last argument.
     */
    public Object onResponse(T result, Request request) {
        return null;
    }

    public void onSuccess(T result, Request request, Object extra) {
    }

    public void onFailure(T result, Request request, ErrorCode error) {
        Logger.error("Request", "failed: " + error.code, error.message);
    }

    /**
     * The answer's class: the type argument a subclass gives RequestCallback.
     */
    final Class<?> responseType() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Type type = c.getGenericSuperclass();
            if (type instanceof ParameterizedType
                    && ((ParameterizedType) type).getRawType() == RequestCallback.class) {
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
            }
        }
        return Object.class;
    }
}
