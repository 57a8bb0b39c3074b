/*
 * Wraps a caught exception as an IPushCommonException with code -100.
 */
package com.ixrenix.ipush.core.exp;

public class IPushNetworkException extends IPushCommonException {

    public IPushNetworkException(Exception e) {
        super(-100, e);
    }
}
