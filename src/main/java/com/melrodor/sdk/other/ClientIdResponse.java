/*
 * The answer to the client ID request, each field read from its snake_case JSON key. The boxed
 * types let numeric fields be null.
 */
package com.melrodor.sdk.other;

/** Client ID 请求的返回 */
public class ClientIdResponse {

    @JsonKey(name = "client_id")
    public String clientId;

    @JsonKey(name = "server_config")
    public ServerConfig serverConfig;

    @JsonKey(name = "server_options")
    public String serverOptions;

    /** 服务器时间，单位秒 */
    @JsonKey(name = "server_time")
    public Long serverTime;

    @JsonKey(name = "server_extras")
    public String serverExtras;

    /** 1 asks for a session request */
    @JsonKey(name = "request_session")
    public Integer requestSession;

    @JsonKey(name = "user_id")
    public String userId;
}
