/*
 * Makes reflective calls into risk-SDK helper classes using member and class names produced at run
 * time by a local string decoder. The no-argument entry point makes one helper call; the
 * option-taking one loads a class and makes two calls on it, passing the partner code and country
 * from TDRiskOption. Every failure is caught as a Throwable and passed, with a decoded prefix, to
 * another helper's single-argument method instead of being thrown.
 */
package com.telriren.mobrisk.ili11i11l1i1i;

import com.telriren.mobrisk.TDRiskOption;

public class lli1ll111111iil {


    // Decodes a hex-encoded string whose bytes are xor-chained with the given key
    private static String li1illiiiii(String str, int key) {
        try {
            // Each pair of input characters yields one byte, so a trailing odd character is
            // ignored. Any failure, including a lookup character that is not found, leads to an
            // empty string through the catch block.
            int length = str.length() / 2;
            char[] charArray = str.toCharArray();
            byte[] bytes = new byte[length];
            for (int index = 0; index < length; index++) {
                int pos = index * 2;
                bytes[index] = (byte) (("".indexOf(charArray[pos]) << 4) | "".indexOf(charArray[pos + 1]));
            }
            // For example, key 71 gives a mask of 71 ^ 100 = 35.
            byte mask = (byte) (key ^ 100);
            bytes[0] = (byte) (bytes[0] ^ 121);
            for (int index = 1; index < length; index++) {
                bytes[index] = (byte) ((bytes[index - 1] ^ bytes[index]) ^ mask);
            }
            return new String(bytes, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Makes a single helper call with two decoded arguments and null in between; errors are
     * reported, not thrown.
     */
    public static void li1illiiiii() {
        try {
            com.telriren.mobrisk.l11il1i1ll.l11il1i1ll.li1illiiiii(li1illiiiii("", 71), null, li1illiiiii("", 120));
        } catch (Throwable e) {
            com.telriren.mobrisk.l11il1i1ll.ili11i11l1i1i.ili11i11l1i1i(li1illiiiii("", 47) + e.toString());
        }
    }

    public static void li1illiiiii(TDRiskOption option) {
        try {
            // The class is found by a decoded name, and both calls below pass null as the
            // receiver. The second call adds a value from another helper plus the option's partner
            // code and country.
            Class<?> cls = Class.forName(li1illiiiii("", 41));
            com.telriren.mobrisk.l11il1i1ll.l11il1i1ll.li1illiiiii(cls, null, li1illiiiii("", 83), Boolean.FALSE);
            com.telriren.mobrisk.l11il1i1ll.l11il1i1ll.li1illiiiii(cls, null, li1illiiiii("", 121), com.telriren.mobrisk.l11il1i1ll.li1illiiiii.li1illiiiii(), option.getPartnerCode(), option.getCountry());
        } catch (Throwable e) {
            com.telriren.mobrisk.l11il1i1ll.ili11i11l1i1i.ili11i11l1i1i(li1illiiiii("", 26) + e.toString());
        }
    }
}
