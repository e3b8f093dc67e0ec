/*
 * Session body: the common parameters plus the list of installed apps.
 */
package com.melrodor.sdk.other;

import java.util.List;

/** 会话请求：设备上已安装的应用 */
public class SessionInfo extends CommonParams {

    @JsonKey(name = "installed_apps")
    public List<InstalledApp> installedApps;
}
