/*
 * Request for the server configuration, sent on path /config.
 */
package com.melrodor.sdk.other;

/** 请求服务器配置 */
public class ConfigRequestTask extends Request {

    @Override
    protected String getPath() {
        return "/config";
    }
}
