package com.melrodor.sdk.other;

/**
 * An app installed on the device. Entries are equal when their package names are.
 */
public class InstalledApp {

    @JsonKey(name = "client_id")
    public String clientId;

    /** 1 when the app carries this SDK */
    @JsonKey(name = "sdk_installed")
    public int sdkInstalled;

    @JsonKey(name = "version_name")
    public String versionName;

    @JsonKey(name = "version_code")
    public int versionCode;

    @JsonKey(name = "app_name")
    public String appName;

    @JsonKey(name = "package_name")
    public String packageName;

    @JsonKey(name = "system_app")
    public int systemApp;

    @Override
    public boolean equals(Object o) {
        return o instanceof InstalledApp && android.text.TextUtils.equals(packageName, ((InstalledApp) o).packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
