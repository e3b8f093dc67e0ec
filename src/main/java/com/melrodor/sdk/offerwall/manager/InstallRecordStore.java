/*
 * Keeps the persisted list of ad install records as AdTask entries, saved under a fixed key
 * through ListStore. When a package is reported installed, its record is dropped and turned into
 * an installed event. If the autoOpen switch is on, the app is launched and an activated event
 * follows. The downloaded file and its notification are then removed. Every read or edit of the
 * list holds the store's lock.
 */
package com.melrodor.sdk.offerwall.manager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.melrodor.sdk.other.AdTask;
import com.melrodor.sdk.other.AppUtils;
import com.melrodor.sdk.other.ListStore;
import com.melrodor.sdk.other.SdkContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InstallRecordStore {

    private static InstallRecordStore instance;

    private List<AdTask> records = new ArrayList<AdTask>();

    public static synchronized InstallRecordStore getInstance() {
        if (instance == null) {
            instance = new InstallRecordStore();
        }
        return instance;
    }

    private InstallRecordStore() {

    }

    /**
     * Until this runs the list is empty, so findRecord finds nothing; OfferWallManager.init calls
     * it through loadPendingData.
     */
    synchronized void reloadRecords() {
        Context context = SdkContext.getInstance().getContext();

        ListStore store = new ListStore();
        records = store.load(context, "com.melrodor.sdk.offerwall.key.ads.install", AdTask.class);
        // Kept so the list is saved only when the pruning below removed something.
        int originalSize = records.size();

        // drop records whose app version is already installed
        AdTask record;
        // Walks backwards so removing index i does not shift the records still to be checked.
        for (int i = records.size() - 1; i >= 0; i--) {
            record = records.get(i);
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        record.appPackageName, PackageManager.GET_META_DATA);
                // A record stays when the package is missing (NameNotFoundException) or when its
                // versionName differs from the recorded one.
                if (packageInfo != null && TextUtils.equals(record.appVersion, packageInfo.versionName)) {
                    records.remove(i);
                }
            } catch (PackageManager.NameNotFoundException e) {
            }
        }

        if (originalSize != records.size()) {
            saveRecords();
        }
    }

    /**
     * The record is removed before any event is queued.
     */
    public void onAppInstalled(String packageName) {
        AdTask record = findRecord(packageName);

        if (record != null) {
            removeRecord(record);

            EventQueue.getInstance().addEvent(EventFactory.buildInstalledEvent(record));

            // The activated event is queued only when launchApp returns without throwing.
            if (SdkContext.getInstance().getSwitches().autoOpen == 1) {
                try {
                    AppUtils.launchApp(SdkContext.getInstance().getContext(), packageName);
                    EventQueue.getInstance().addEvent(EventFactory.buildActivatedEvent(record));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                // File deletion and cancelling the notification share one try, so an exception in
                // the first skips the second.
                File file = new File(record.filePath);
                file.delete();

                NotificationManager manager = (NotificationManager)
                        SdkContext.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                // The notification id is the package name's hashCode, so this cancels only a
                // notification posted with that same id.
                manager.cancel(record.appPackageName.hashCode());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is edited under the store's lock, the one reloading and saving hold, as reloading
     * replaces the list itself.
     */
    private void removeRecord(AdTask record) {
        synchronized (this) {
            records.remove(record);
        }
        // Saving runs after the block and takes the lock again inside saveRecords.
        saveRecords();
    }

    public void discardRecord(String packageName) {
        AdTask record = findRecord(packageName);
        if (record != null) {
            removeRecord(record);
        }
    }

    void addRecord(AdTask record) {
        synchronized (this) {
            // Removing first means an equal record is replaced and moved to the end instead of
            // being stored twice.
            records.remove(record);
            records.add(record);
        }
        saveRecords();
    }

    /**
     * Returns the first record with this package name, or null.
     */
    public AdTask findRecord(String packageName) {
        synchronized (this) {
            AdTask target = null;
            for (AdTask record : records) {
                if (TextUtils.equals(packageName, record.appPackageName)) {
                    target = record;
                    break;
                }
            }
            return target;
        }
    }

    synchronized private void saveRecords() {
        ListStore store = new ListStore();
        if (records != null) {
            store.save(SdkContext.getInstance().getContext(), "com.melrodor.sdk.offerwall.key.ads.install", records);
        }
    }

}
