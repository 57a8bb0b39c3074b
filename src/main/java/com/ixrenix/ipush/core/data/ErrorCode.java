/*
 * There are only two constants, so a result is either success, 1000, or error, 1001.
 */
package com.ixrenix.ipush.core.data;

/**
 * Result codes of server answers and command results; value is what goes over the wire and in
 * broadcasts.
 */
public enum ErrorCode {
    SUCCESS(1000), ERROR(1001);

    public final int value;

    ErrorCode(int value) {
        this.value = value;
    }
}
