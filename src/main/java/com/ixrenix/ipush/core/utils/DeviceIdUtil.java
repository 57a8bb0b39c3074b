/*
 * Gives the device id and ROM details used in registration data. It reads a system property where
 * Build holds no such value.
 */
package com.ixrenix.ipush.core.utils;

import android.os.Build;
import android.os.SystemProperties;

/**
 * Device and ROM facts for the registration data.
 */
public class DeviceIdUtil {

    /**
     * The hardware id (IMEI) is closed to apps since Android 10, so it is sent empty there.
     */
    public static String getDeviceId() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? "" : Build.SERIAL;
    }

    /**
     * "magicOS" when the ROM names a MagicOS version, else "android".
     */
    public static String getRomType() {
        // Both ROM methods read the same property; an empty or missing value means the plain
        // Android case.
        return SystemProperties.get("ro.build.version.magic", "").isEmpty() ? "android" : "magicOS";
    }

    /**
     * The MagicOS version (e.g. "MagicOS_7.1"), else the Android release.
     */
    public static String getRomVersion() {
        String magic = SystemProperties.get("ro.build.version.magic", "");
        return magic.isEmpty() ? Build.VERSION.RELEASE : magic;
    }
}
