/*
 * Holds one ad download task: ad and app details mapped to JSON keys, local download progress
 * fields, and the bitmaps used to show the ad. Equality and hashing depend only on taskId, so two
 * objects with the same id count as one task in sets and maps. writeToParcel sends a fixed subset
 * of fields in an order that AdTaskCreator.readFromParcel mirrors step by step. Progress fields,
 * displayDuration and the Bitmap fields are not parcelled. getApkFileName derives the local file
 * name for the downloaded package.
 */
package com.melrodor.sdk.other;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * 广告下载任务实体
 */
public class AdTask extends CommonParams implements Parcelable {

    @JsonKey(name = "file_path")
    public String filePath;

    /** 文件大小 */
    public long totalSize;
    /** 已下载大小 */
    public long completedCount;
    public float speed;
    public long remainTime;
    /** 下载百分比 */
    public float percentage;
    public boolean isEditing;
    public int state;
    public String errorMessage;
    
    @JsonKey(name = "task_id")
    public String taskId;
    
    @JsonKey(name = "ad_token")
    public String adToken;
    
    /** 有效展示时长 */
    @JsonKey(name = "effective_show_time")
    public Integer effectiveAdDuration = 30;
    
    @JsonKey(name = "ad_type")
    public String adType;
    
    @JsonKey(name = "ad_billing_mode")
    public Integer adBillingMode = 0;
    
    /** 广告操作类型 */
    @JsonKey(name = "action_type")
    public Integer actionType = 1;
    
    @JsonKey(name = "ad_title")
    public String adTitle;
    
    @JsonKey(name = "ad_words")
    public String adWords;
    
    @JsonKey(name = "target_url")
    public String targetUrl;
    
    /** 广告展示图片地址 */
    @JsonKey(name = "pic_url")
    public String pictureUrl;
    
    @JsonKey(name = "app_id")
    public String appId;
    
    @JsonKey(name = "app_name")
    public String appName;
    
    @JsonKey(name = "app_package_name")
    public String appPackageName;
    
    @JsonKey(name = "app_description")
    public String appDescription;
    
    @JsonKey(name = "app_size")
    public String appSize;
    
    @JsonKey(name = "app_version")
    public String appVersion;
    
    @JsonKey(name = "app_download_url")
    public String appDownloadUrl;
    
    @JsonKey(name = "app_icon_url")
    public String appIconUrl;
    
    @JsonKey(name = "app_developer")
    public String appDeveloper;
    
    /** 是否自动安装，默认为1 */
    public int autoInstall = 1;
    
    public long displayDuration;
    
    public Bitmap adBitmap;
    public Bitmap iconBitmap;
    
    /**
     * Package-private so AdTaskCreator can fill them; adBitMapSize is what tells the reader
     * whether any bytes follow.
     */
    byte[] adBitMapBytes;
    int adBitMapSize;
    
    
    @Override
    public boolean equals(Object o) {
    	
    	boolean equ = false;
    	
    	if(null != o && o instanceof AdTask) {
	    	AdTask o1 = (AdTask)o;
	    	// TextUtils.equals treats two null ids as equal, so tasks without a taskId all compare
	    	// equal to each other.
	    	if(TextUtils.equals(this.taskId, o1.taskId)) {
	    		equ = true;
	    	}
    	}
    	return equ;
    }
    
    
    @Override
    public int hashCode() {
    	// Null and empty ids both hash to 0, which agrees with equals since equal ids always give
    	// equal hashes.
    	return TextUtils.isEmpty(taskId) ? 0 : taskId.hashCode();
    }
    

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        
        dest.writeString(filePath);
        dest.writeString(taskId);
        dest.writeString(adToken);
        // writeInt unboxes these Integer fields, so effectiveAdDuration, adBillingMode and
        // actionType must be non-null here; their defaults of 30, 0 and 1 satisfy that.
        dest.writeInt(effectiveAdDuration);
        dest.writeString(adType);
        dest.writeInt(adBillingMode);
        dest.writeInt(actionType);
        dest.writeString(adTitle);
        dest.writeString(adWords);
        dest.writeString(targetUrl);
        dest.writeString(pictureUrl);
        dest.writeString(appId);
        dest.writeString(appName);
        dest.writeString(appPackageName);
        dest.writeString(appDescription);
        dest.writeString(appSize);
        dest.writeString(appVersion);
        dest.writeString(appDownloadUrl);
        dest.writeString(appIconUrl);
        dest.writeString(appDeveloper);
        dest.writeInt(autoInstall);
        // The size is always written but the bytes only when present, and the reader reads bytes
        // only for a positive size, so adBitMapSize must stay 0 whenever adBitMapBytes is null or
        // the stream falls out of step.
        dest.writeInt(adBitMapSize);
        if (null != adBitMapBytes)
            dest.writeByteArray(adBitMapBytes);
    }

    /**
     * Android looks up this static field by name to rebuild parcelled tasks; the work is done in
     * AdTaskCreator.
     */
    public static final Creator<AdTask> CREATOR = new AdTaskCreator();
    
    public String getApkFileName() {
        
        String name = "";
        if (!TextUtils.isEmpty(appName)) {
            name = appName + "_" + appVersion;
        } else if (!TextUtils.isEmpty(appPackageName)) {
            name = appPackageName + "_" + appVersion;
        } else {
            // Used only when appName and appPackageName are both empty, so appDownloadUrl must be
            // non-null here.
            name = appDownloadUrl.hashCode() + "";
        }
        
        // Spaces are stripped from the whole name: appName "My App" with appVersion "1.2" gives
        // "My App_1.2", then "MyApp_1.2.apk"; a null appVersion yields "_null".
        return name.replace(" ", "") + ".apk";
    }
    
}
