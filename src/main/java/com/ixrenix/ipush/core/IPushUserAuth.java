/*
 * Saves the consent flag with apply, which updates memory at once and writes to disk later.
 */
package com.ixrenix.ipush.core;

import android.content.Context;

/**
 * Keeps whether the user has agreed to push, in the "ipush" preferences.
 */
public class IPushUserAuth {

    public static void setAuth(Context context, boolean auth) {
        context.getSharedPreferences("ipush", Context.MODE_PRIVATE).edit().putBoolean("user_auth", auth).apply();
    }
}
