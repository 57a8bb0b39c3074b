/*
 * Each constant's name appears as is in the log lines that IPush4LogHandler builds.
 */
package com.ixrenix.ipush.core.data;

/**
 * What a log line is about.
 */
public enum IPush4LogAction {
    REG, MSG_ARRIVED, COMMON, PUB_COMM
}
