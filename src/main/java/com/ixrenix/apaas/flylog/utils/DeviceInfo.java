/*
 * Reports device and system facts for log records. Most of them come straight from Build fields;
 * the device code is set by the caller and kept in a static field.
 */
package com.ixrenix.apaas.flylog.utils;

import android.os.Build;

public class DeviceInfo {

    private static String deviceCode = "";

    public static void setDeviceCode(String code) {
        // A null code is stored as an empty string, so getDeviceCode never returns null.
        deviceCode = code == null ? "" : code;
    }

    public static String getDeviceCode() {
        return deviceCode;
    }

    public static String getSystem() {
        return "Android";
    }

    public static String getSystemVer() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getDeviceVer() {
        return Build.MODEL;
    }

    public static String getRom() {
        return Build.DISPLAY;
    }

    public static String getRomVer() {
        return Build.VERSION.INCREMENTAL;
    }

}
