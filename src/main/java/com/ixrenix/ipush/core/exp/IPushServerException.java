/*
 * Wraps a caught exception as an IPushCommonException with code -300.
 */
package com.ixrenix.ipush.core.exp;

public class IPushServerException extends IPushCommonException {

    public String extraInfo;

    public IPushServerException(Exception e) {
        super(-300, e);
    }

}
