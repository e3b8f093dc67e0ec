/*
 * Pairs each outcome with a numeric code and a message. SUCCESS is 0, and the other codes fall in
 * the 1000s and 2000s.
 */
package com.melrodor.sdk.other;

/**
 * Outcomes handed to listeners: the SDK's own refusals and a request's failures.
 */
public enum ErrorCode {
    SUCCESS(0, "成功"),
    NETWORK_ERROR(1001, "网络请求失败"),
    SERVER_ERROR(1002, "服务器返回错误"),
    DATA_ERROR(1003, "数据解析失败"),
    SERVER_NOT_SET(1004, "未配置服务器地址"),
    PLATFORM_ID_REFUSED(1005, "服务器拒绝了PLATFORM ID"),
    AD_SWITCH_CLOSE(2001, "广告开关已关闭"),
    NETWORK_DISCONNECTED(2002, "网络未连接"),
    PREPARING(2003, "广告正在准备中"),
    PREPARED(2004, "广告已准备好"),
    UNPREPARED(2005, "广告尚未准备好"),
    NO_AD_DATA(2006, "没有广告数据"),
    SHOW_FAILED(2007, "广告展示失败");

    public final int code;

    public final String message;

    ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Takes null and returns the empty string for it instead of throwing, so callers can pass an
     * unset error straight through.
     */
    public static String getMessage(ErrorCode error) {
        return error == null ? "" : error.message;
    }
}
