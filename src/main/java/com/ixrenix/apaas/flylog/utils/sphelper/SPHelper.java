/*
 * Static helpers that read and write named private SharedPreferences files through the context
 * held in ApplicationContext.context, which must be set before any call. Each write commits
 * synchronously and returns whether the commit succeeded.
 */
package com.ixrenix.apaas.flylog.utils.sphelper;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrenix.apaas.flylog.utils.ApplicationContext;

public class SPHelper {
    private static SharedPreferences sp(String spName) {
        return ApplicationContext.context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor edit(String spName) {
        return sp(spName).edit();
    }

    public static Boolean getBoolean(String spName, String key, boolean defaultValue) {
        return sp(spName).getBoolean(key, defaultValue);
    }

    public static String getString(String spName, String key, String defaultValue) {
        String result = sp(spName).getString(key, defaultValue);
        if (result == null) {
            result = defaultValue;
        }
        return result;
    }

    public static boolean putBoolean(String spName, String key, boolean value) {
        return edit(spName).putBoolean(key, value).commit();
    }

    public static boolean putString(String spName, String key, String value) {
        return edit(spName).putString(key, value).commit();
    }

    /**
     * All edits the callback makes on this one editor land in a single commit, so several keys are
     * written together.
     */
    public static  boolean put(String spName, PutCallback callback) {
        SharedPreferences.Editor editor = edit(spName);
        callback.cb(editor);
        return editor.commit();
    }

    /**
     * Removes every key in the named file, then commits.
     */
    public static Boolean clear(String spName) {
        return edit(spName).clear().commit();
    }
}
