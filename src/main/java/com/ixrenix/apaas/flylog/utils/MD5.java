/*
 * Hashes a string with MD5 and renders the 16-byte digest as 32 lowercase hex characters,
 * returning an empty string if MD5 is unavailable.
 */
package com.ixrenix.apaas.flylog.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

class MD5 {
    public MD5() {
    }

    public static String make(String text) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] bytes = messageDigest.digest(text.getBytes());
            StringBuffer buffer = new StringBuffer();
            for (byte b : bytes) {
                // Masking with 0xFF drops sign extension, so byte -1 gives "ff", not "ffffffff";
                // 0x0a gives "a", padded to "0a" below.
                String hex = Integer.toHexString(0xFF & b);
                if (hex.length() < 2) {
                    hex = "0" + hex;
                }
                buffer.append(hex);
            }
            return buffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }
}
