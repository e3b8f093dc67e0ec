/*
 * Config request body: the common params plus the host app's own details.
 */
package com.melrodor.sdk.other;

/** 配置请求：宿主应用自身的信息 */
public class ConfigRequest extends CommonParams {

    @JsonKey(name = "client_info")
    public InstalledApp clientInfo;
}
