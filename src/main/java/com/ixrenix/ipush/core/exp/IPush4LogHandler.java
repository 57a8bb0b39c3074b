/*
 * Builds every line through one private formatter, so the three public methods differ only in
 * their layer label: biz, service or channel.
 */
package com.ixrenix.ipush.core.exp;

import com.ixrenix.ipush.core.data.IPush4LogAction;

/**
 * Formats a log line by its layer: makeBizLog("Reg", REG, "ok") gives "[biz][Reg][REG] ok".
 */
public class IPush4LogHandler {

    public static String makeBizLog(String tag, IPush4LogAction action, String msg) {
        return make("biz", tag, action, msg);
    }

    public static String makeServiceLog(String tag, IPush4LogAction action, String msg) {
        return make("service", tag, action, msg);
    }

    public static String makeChannelLog(String tag, IPush4LogAction action, String msg) {
        return make("channel", tag, action, msg);
    }

    private static String make(String layer, String tag, IPush4LogAction action, String msg) {
        // The action prints by its constant name. A null tag, action or message appears as "null".
        return "[" + layer + "][" + tag + "][" + action + "] " + msg;
    }
}
