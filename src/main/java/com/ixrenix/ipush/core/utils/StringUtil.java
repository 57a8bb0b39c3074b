/*
 * Wraps private SharedPreferences files that are addressed by name, and reads the app's manifest
 * meta-data. Every write goes through commit, so it has reached storage, or failed, before the
 * method returns. removeAll gathers its removals in one editor, so a single commit applies them
 * together.
 */
package com.ixrenix.ipush.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Strings kept in named preference files, and the app's manifest meta-data.
 */
public class StringUtil {
    public static final StringUtil INSTANCE = new StringUtil();

    private SharedPreferences prefs(Context context, String file) {
        return context.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public String getString(Context context, String file, String key, String def) {
        return prefs(context, file).getString(key, def);
    }

    public void putString(Context context, String file, String key, String value) {
        prefs(context, file).edit().putString(key, value).commit();
    }

    public void remove(Context context, String file, String key) {
        prefs(context, file).edit().remove(key).commit();
    }

    public void removeAll(Context context, String file, List<String> keys) {
        // One editor holds all the removals, so they land in a single commit; an empty list
        // commits no change.
        SharedPreferences.Editor editor = prefs(context, file).edit();
        for (String key : keys) {
            editor.remove(key);
        }
        editor.commit();
    }

    /**
     * The meta-data value as text, or null when the manifest has none under that name.
     */
    public String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.get returns the value with its declared type, so a number or boolean from the
            // manifest passes through String.valueOf; for example, the integer 123 comes back as
            // "123".
            Object value = info.metaData != null ? info.metaData.get(name) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
