/*
 * Locates a file in the app's private files directory and answers whether it exists and whether
 * FileValidator accepts it. The file name is a fixed base name plus a signature that KeyEncoder
 * derives from the current SdkConfig server URL and partner code. Changing either value therefore
 * points every check at a different file. callHelper makes a native helper call while holding the
 * shared LockHolder lock.
 */
package com.telriren.android.runtime.helpers;

import android.content.Context;

import com.telriren.android.core.config.SdkConfig;
import com.telriren.android.runtime.encoding.KeyEncoder;
import com.telriren.android.runtime.sync.LockHolder;
import com.telriren.android.shell.common.HelperJNI;

import annotation.NonNullReturn;

import java.io.File;

public class LocalStore {

    // Decodes an encoded constant string; returns "" when decoding fails
    private static String decodeString(String paramString, int offset)
    {
        try {
            int j = paramString.length() / 2;
            char[] ba;
            ba = paramString.toCharArray();
            byte[] paramStr;
            paramStr = new byte[j];
            for (int i = 0; i < j; i++)
            {
                int k = i * 2;
                char ch1 = ba[k];
                char ch2 = ba[(k + 1)];
                paramStr[i] = ((byte)("".indexOf(ch2) | ("".indexOf(ch1) << 4)));
            }
            // Same chained decoding as the other helpers, with its own key constants.
            byte b = (byte)('e' ^ offset);
            int m = 0xFF & (byte)('l' ^ paramStr[0]);
            paramStr[0] = ((byte)m);
            for (int n = 1; n < j; n++) {
                int i1 = 0xFF & paramStr[n];
                int i2 = m ^ i1;
                m = i2 ^ b;
                paramStr[n] = ((byte)m);
            }
            String s = new String(paramStr, "");
            return s;
        } catch (Exception localException) {

            localException.printStackTrace();

        }
        return "";
    }

    private static final String fileKey = decodeString("", 34);

    @NonNullReturn
    private static String appendSignature(String content) {
        // Reads the singleton at call time, so the name follows whatever the config holds now. A
        // null serverUrl or partnerCode is concatenated as the text "null".
        SdkConfig config = SdkConfig.getInstance();
        String key = config.serverUrl + decodeString("", 67) + config.partnerCode;
        String signature = KeyEncoder.encode(key);
        return content + decodeString("", 63) + signature;
    }

    public static void callHelper() {
        // Holding LockHolder.lock serializes this native call with any other code that
        // synchronizes on the same lock.
        synchronized (LockHolder.lock) {
            HelperJNI.li1illiiiii(80, new Object[0]);
        }
    }

    public static boolean hasStoredFile(Context context) {
        File file = getStoreFile(context);
        return file.exists();
    }


    public static boolean isStoredFileValid(Context context) {
        File file = getStoreFile(context);
        return FileValidator.isValid(file);
    }

    private static File getStoreFile(Context context) {
        // The path is rebuilt on every call, so both checks always use the current signature.
        return new File(context.getFilesDir().getAbsolutePath(), appendSignature(decodeString("", 90)));
    }
}
