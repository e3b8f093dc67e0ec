/*
 * Pairs each download failure with a numeric code and a user-facing message. fromCode maps a code
 * back to its entry.
 */
package com.melrodor.sdk.other;

/**
 * Error codes passed to DownloadCallback.onDownloadFailed.
 */
public enum DownloadError {
    UNKNOWN(0, "下载失败，未知错误"),
    INVALID_URL(1, "下载地址无效"),
    STORAGE_UNAVAILABLE(2, "存储空间不可用"),
    SERVER_ERROR(3, "服务器返回错误"),
    FILE_WRITE_FAILED(4, "文件写入失败"),
    /**
     * No entry has code 5, so fromCode(5) gives UNKNOWN.
     */
    NETWORK_FAILED(6, "网络连接失败");

    public final int code;
    public final String message;

    DownloadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Returns the entry with this code, or UNKNOWN. */
    public static DownloadError fromCode(int code) {
        // Checks each entry in declaration order and returns the first one whose code matches.
        for (DownloadError error : values()) {
            if (error.code == code) {
                return error;
            }
        }
        return UNKNOWN;
    }
}
