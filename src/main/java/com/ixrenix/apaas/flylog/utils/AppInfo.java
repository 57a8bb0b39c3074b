/*
 * Reports the host app's identity for log records. Every call goes through
 * ApplicationContext.context, which must be set before any of them runs.
 */
package com.ixrenix.apaas.flylog.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class AppInfo {

    private static PackageInfo packageInfo() throws Exception {
        Context context = ApplicationContext.context;
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    public static String getClientVer() {
        // Any failure, a null context included, is caught here, so this call yields an empty
        // string instead of throwing.
        try {
            String versionName = packageInfo().versionName;
            return versionName == null ? "" : versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getClient() {
        return "android";
    }

    /**
     * Unlike getClientVer, this call and getAppName have no catch, so they throw while the context
     * is unset.
     */
    public static String getAppId() {
        return ApplicationContext.context.getPackageName();
    }

    public static String getAppName() {
        Context context = ApplicationContext.context;
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

}
