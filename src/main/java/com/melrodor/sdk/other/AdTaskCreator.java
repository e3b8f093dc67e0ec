/*
 * Rebuilds AdTask objects from a Parcel by reading fields in exactly the order
 * AdTask.writeToParcel writes them, so the two methods must change together.
 */
package com.melrodor.sdk.other;

import android.os.Parcel;
import android.os.Parcelable;

class AdTaskCreator implements Parcelable.Creator<AdTask> {

    @Override
    public AdTask createFromParcel(Parcel source) {
        return readFromParcel(source);
    }

    @Override
    public AdTask[] newArray(int size) {
        return createArray(size);
    }

    public AdTask readFromParcel(Parcel reader) {
        
        // Fields that are never parcelled, such as progress, state and the bitmaps, keep the
        // values a fresh AdTask starts with.
        AdTask adTask = new AdTask();
        
        adTask.filePath = reader.readString();
        adTask.taskId = reader.readString();
        adTask.adToken = reader.readString();
        
        adTask.effectiveAdDuration = reader.readInt();
        adTask.adType = reader.readString();
        adTask.adBillingMode = reader.readInt();
        
        adTask.actionType = reader.readInt();
        adTask.adTitle = reader.readString();
        adTask.adWords = reader.readString();
        adTask.targetUrl = reader.readString();
        adTask.pictureUrl = reader.readString();
        adTask.appId = reader.readString();
        adTask.appName = reader.readString();
        adTask.appPackageName = reader.readString();
        adTask.appDescription = reader.readString();
        adTask.appSize = reader.readString();
        adTask.appVersion = reader.readString();
        adTask.appDownloadUrl = reader.readString();
        adTask.appIconUrl = reader.readString();
        adTask.appDeveloper = reader.readString();
        
        adTask.autoInstall = reader.readInt();
        adTask.adBitMapSize = reader.readInt();
        // A size of 0 or less means no byte array was written, so nothing more is read.
        if (adTask.adBitMapSize > 0) {
            // Any failure while allocating or reading is ignored; if the read fails after
            // allocation, adBitMapBytes stays a zero-filled array of that size.
            try {
                adTask.adBitMapBytes = new byte[adTask.adBitMapSize];
                reader.readByteArray(adTask.adBitMapBytes);
            } catch (Exception e) {
            }
        }
        
        return adTask;
    }
    
    public AdTask[] createArray(int size) {
        return new AdTask[size];
    }

}
