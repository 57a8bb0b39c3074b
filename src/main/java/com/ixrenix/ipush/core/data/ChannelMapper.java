/*
 * Maps the three no-answer codes from ErrorCodeMapper back to reply channels. For example -106
 * gives 5, and any other code gives 0.
 */
package com.ixrenix.ipush.core.data;

/**
 * The reply channel of an error code: 4 box structure, 5 history, 6 subscribe status, 0 none.
 */
public class ChannelMapper {

    public static int toChannel(int code) {
        switch (code) {
            case -105:
                return 4;
            case -106:
                return 5;
            case -107:
                return 6;
            default:
                return 0;
        }
    }
}
