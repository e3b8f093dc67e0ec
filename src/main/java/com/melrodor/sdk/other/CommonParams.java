/*
 * Base for objects sent to the server, carrying device and network fields under JSON keys. These
 * fields stay null until fillCommonParams sets them from the current device.
 */
package com.melrodor.sdk.other;

import android.os.Build;

/** 接口公共参数 */
public class CommonParams {
    
    public boolean hasCommonParams = true;
    /** 数据是否压缩 */
    public boolean compressible = true;
    
    @JsonKey(name = "os")
    private Integer os;
    @JsonKey(name = "model")
    private String model;
    @JsonKey(name = "version")
    private String version;
    @JsonKey(name = "mode")
    private Integer mode;
    
    /** 网络状态 */
    @JsonKey(name = "network")
    public Integer network;
    
    /**
     * 填充公共参数
     */
    public void fillCommonParams() {
        os = 1;
        model = Build.MODEL;
        version = Build.VERSION.RELEASE;
        mode = 0;
        // Sent as 1 when the device is connected and 0 otherwise, checked with the context held by
        // SdkContext.
        network = NetworkUtils.isConnected(SdkContext.getInstance().getContext()) ? 1 : 0;
    }

}
