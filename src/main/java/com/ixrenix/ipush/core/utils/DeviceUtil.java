/*
 * Gives the device maker in upper case, and makes and stores the push device code.
 * createDeviceCode gives the same code on every call while the Android id stays the same, because
 * a name-based UUID of the same bytes never changes; without that id each call is random.
 * saveDeviceCode writes the code as UTF-8 into a hidden folder under the first external files dir.
 */
package com.ixrenix.ipush.core.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The device's maker and its push device code, kept in a file under the app's external files dir
 * (where IPushClientV4Impl.init reads it).
 */
public class DeviceUtil {
    public static final DeviceUtil INSTANCE = new DeviceUtil();
    public static final Object LOCK = new Object();

    /**
     * Build.MANUFACTURER in upper case, e.g. "XIAOMI".
     */
    public String getManufacturer() {
        // Locale.ROOT makes the upper-casing independent of the device language, so the result
        // does not change with the user's locale setting.
        return Build.MANUFACTURER.toUpperCase(Locale.ROOT);
    }

    public void saveDeviceCode(Context context, String code) {
        try {
            File file = new File(context.getExternalFilesDirs(null)[0].getPath() + "/.com.ixrenix.ipush/XtionPART");
            // Creates the hidden parent folder on the first save; the stream below then overwrites
            // an existing code file whole rather than appending to it.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(code.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            // Failures are printed and swallowed, so the method returns normally either way.
            e.printStackTrace();
        }
    }

    /**
     * 32 hex digits: from the Android id when fromAndroidId is set and one exists, else random.
     */
    public String createDeviceCode(Context context, boolean fromAndroidId) {
        String androidId = fromAndroidId ? Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) : null;
        UUID uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes(StandardCharsets.UTF_8)) : UUID.randomUUID();
        // Removing the four dashes turns the 36-character UUID text into the 32 hex digits.
        return uuid.toString().replace("-", "");
    }
}
