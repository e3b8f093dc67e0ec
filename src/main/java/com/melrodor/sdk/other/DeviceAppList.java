/*
 * Wraps the installed apps that JsonUtil writes and reads under "items".
 */
package com.melrodor.sdk.other;

import java.util.List;

/** 设备应用列表，供积分墙页面读取 */
public class DeviceAppList {

    @JsonKey(name = "items")
    public List<InstalledApp> items;
}
