package com.melrodor.sdk.other;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a list under a key, as JSON in the SDK's preferences.
 */
public class ListStore {

    private static final String PREFS = "com.melrodor.sdk.store";

    /**
     * Always returns a new modifiable list, empty when nothing is stored or the stored text can't
     * be read.
     */
    public <T> List<T> load(Context context, String key, Class<T> type) {
        String text = PrefUtils.getString(context, PREFS, key);
        if (!TextUtils.isEmpty(text)) {
            try {
                return JsonUtil.listFromJson(text, type);
            } catch (Exception e) {
                Logger.error("ListStore", "load " + key, e.toString());
            }
        }
        return new ArrayList<T>();
    }

    public void save(Context context, String key, List<?> list) {
        try {
            PrefUtils.putString(context, PREFS, key, JsonUtil.toJson(new ArrayList<Object>(list)));
        } catch (Exception e) {
            Logger.error("ListStore", "save " + key, e.toString());
        }
    }
}
