/*
 * String helpers for splitting on a delimiter, checking for blank values and reversing text.
 * splitByDelimiter drops empty pieces and a blank tail. isBlank, which areAllBlank reuses, treats
 * null, empty and whitespace-only strings alike. The cache and pattern fields are built once when
 * the class is loaded.
 */
package com.telriren.android.runtime.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Map cache = new PresetMap();

    private static final Pattern pattern = Pattern.compile(decodeString("", 64));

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
            byte b = (byte)('#' ^ offset);
            int m = 0xFF & (byte)('\005' ^ paramStr[0]);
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

    /**
     * 根据delimiter将str分割成多份
     * @param str 待分割的字符串
     * @param delimiter 分割成多份的标记
     * @return 分割后的list
     */
    public static List splitByDelimiter(String str, String delimiter) {
        List tmp = new ArrayList();
        // A null or empty str gives an empty list. An empty delimiter returns str whole, and a str
        // equal to the delimiter gives an empty list.
        if (str != null && str.length() != 0) {
            if (delimiter == null || delimiter.length() == 0) {
                tmp.add(str);
                return tmp;
            }

            if (!str.equals(delimiter)) {
                // A delimiter at index 0 adds nothing, so empty pieces vanish. Middle pieces are
                // kept even when whitespace-only, but the final tail is dropped if blank. For
                // example, ",a,,b, " split on "," goes: skip, add "a", skip, add "b", and drop the
                // tail " ", giving ["a","b"].
                while (true) {
                    int delimiterIndex = str.indexOf(delimiter);
                    if (delimiterIndex == -1) {
                        if (!isBlank(str)) {
                            tmp.add(str);
                        }
                        return tmp;
                    }
                    if (delimiterIndex >= 1) {
                        tmp.add(str.substring(0, delimiterIndex));
                    }
                    str = str.substring(delimiterIndex + delimiter.length());
                }
            }
        }

        return tmp;
    }


    public static boolean isBlank(String s) {
        // Trimming makes strings of only spaces or control characters count as blank.
        return s == null || "".equals(s.trim()) || s.length() == 0;
    }

    public static boolean areAllBlank(String... args) {
        // A null array and an empty array both count as all blank, and a null element counts as
        // blank.
        if (args == null) {
            return true;
        }
        for (String s : args) {
            if (!isBlank(s)) {
                return false;
            }
        }
        return true;
    }

    public static String reverseString(String str) {
        // Null and "" are returned unchanged. Otherwise the characters are reversed, so "abc"
        // becomes "cba".
        if (TextUtils.isEmpty(str)) {
            return str;
        }
        return new StringBuilder(str).reverse().toString();
    }
}
