/*
 * Sends one JSON POST to the ad server and delivers the result. execute lets the callback's
 * onPrepare set a body, then send runs on a TaskExecutor thread. There, post frames the body, and
 * the HTTP status or any exception becomes an ErrorCode kept in status. onResponse also runs on
 * that thread, and onSuccess or onFailure is then posted to the main looper. Subclasses supply
 * only the path and, optionally, the default body.
 */
package com.melrodor.sdk.other;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrodor.sdk.offerwall.manager.PayloadCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of every request to the ad server. The body goes out as JSON framed by PayloadCodec, and
 * the answer is read into the callback's type. The server's address is the host app's manifest
 * meta-data SERVER_URL_KEY.
 */
public abstract class Request {

    public static final String SERVER_URL_KEY = "com.melrodor.sdk.SERVER_URL";

    private RequestCallback<Object> callback;

    /**
     * Volatile because the background thread writes it while other threads may read it through
     * getStatus.
     */
    private volatile ErrorCode status;

    @SuppressWarnings("unchecked")
    public void setCallback(RequestCallback<?> callback) {
        this.callback = (RequestCallback<Object>) callback;
    }

    /**
     * The outcome of the last send, null while none has ended.
     */
    public ErrorCode getStatus() {
        return status;
    }

    /** the server path, query included */
    protected abstract String getPath();

    /** what is sent when the callback sets no body */
    protected Object defaultBody() {
        return new CommonParams();
    }

    public void execute() {
        final RequestBuilder builder = new RequestBuilder();
        if (callback != null) {
            // onPrepare runs on the caller's thread, before the background task is queued.
            callback.onPrepare(builder);
        }
        TaskExecutor.getInstance().execute(getPath(), new BackgroundTask() {
            @Override
            public Object doInBackground(Object... objects) {
                send(builder.getBody() != null ? builder.getBody() : defaultBody());
                return null;
            }
        });
    }

    private void send(Object body) {
        // Copied to a local, so a setCallback made while this request runs does not change which
        // callback hears of it.
        final RequestCallback<Object> cb = callback;
        Object result = null;
        ErrorCode error;
        try {
            // Without a callback the answer is parsed as a plain Object.
            result = post(body, cb == null ? Object.class : cb.responseType());
            error = ErrorCode.SUCCESS;
        } catch (RequestFailure e) {
            // A RequestFailure carries its own code; other I/O errors count as network errors, and
            // any other exception counts as a data error.
            error = e.error;
        } catch (IOException e) {
            error = ErrorCode.NETWORK_ERROR;
        } catch (Exception e) {
            error = ErrorCode.DATA_ERROR;
        }
        status = error;
        Logger.debug("Request", getPath() + ": " + error);
        // Without a callback the outcome is only kept in status.
        if (cb == null) {
            return;
        }
        Object handled = null;
        if (error == ErrorCode.SUCCESS) {
            try {
                handled = cb.onResponse(result, this);
            } catch (RuntimeException e) {
                // an answer the callback can't use ends the request as a data error
                status = error = ErrorCode.DATA_ERROR;
            }
        }
        final Object answer = result;
        final ErrorCode outcome = error;
        final Object extra = handled;
        // Results reach the callback on the main thread, and onFailure always gets a null result.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (outcome == ErrorCode.SUCCESS) {
                    cb.onSuccess(answer, Request.this, extra);
                } else {
                    cb.onFailure(null, Request.this, outcome);
                }
            }
        });
    }

    private Object post(Object body, Class<?> responseType) throws Exception {
        Context context = SdkContext.getInstance().getContext();
        Bundle metaData = context == null ? null : context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String server = metaData == null ? null : metaData.getString(SERVER_URL_KEY);
        if (TextUtils.isEmpty(server)) {
            throw new RequestFailure(ErrorCode.SERVER_NOT_SET);
        }
        // The flag is passed to PayloadCodec and also sent as the X-Codec header; bodies that are
        // not CommonParams go with 0.
        byte flag = 0;
        if (body instanceof CommonParams) {
            CommonParams params = (CommonParams) body;
            if (params.hasCommonParams) {
                params.fillCommonParams();
            }
            flag = (byte) (params.compressible ? 1 : 0);
        }
        byte[] data = PayloadCodec.getInstance().encode(flag, JsonUtil.toJson(body).getBytes("UTF-8"));

        HttpURLConnection connection = (HttpURLConnection) new URL(server + getPath()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("X-Codec", String.valueOf(flag));
            connection.setRequestProperty("X-Platform-Id", valueOf(SdkConfig.getInstance().getPlatformId()));
            connection.setRequestProperty("X-Client-Id", valueOf(SdkConfig.getInstance().getClientId()));
            OutputStream out = connection.getOutputStream();
            out.write(data);
            out.close();
            // 403 means the server refused the platform id; any other status than 200 is a server
            // error.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new RequestFailure(ErrorCode.PLATFORM_ID_REFUSED);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new RequestFailure(ErrorCode.SERVER_ERROR);
            }
            String codec = connection.getHeaderField("X-Codec");
            // An answer without an X-Codec header is decoded with the request's flag; a
            // non-numeric header throws NumberFormatException, which send counts as a data error.
            byte answerFlag = codec == null ? flag : Byte.parseByte(codec);
            byte[] answer = PayloadCodec.getInstance().decode(answerFlag, readAll(connection.getInputStream()));
            String json = new String(answer, "UTF-8").trim();
            // An empty or blank answer parses as an empty JSON object rather than failing.
            return JsonUtil.fromJson(json.length() == 0 ? "{}" : json, responseType);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Missing ids go out as empty header values, not as the text null.
     */
    private static String valueOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * Reads the stream to its end in 8 KB chunks and then closes it; the output grows to the full
     * answer size.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Lets post end with a chosen ErrorCode, which send unwraps; its message is that code's
     * message.
     */
    private static class RequestFailure extends Exception {
        final ErrorCode error;

        RequestFailure(ErrorCode error) {
            super(error.message);
            this.error = error;
        }
    }
}
