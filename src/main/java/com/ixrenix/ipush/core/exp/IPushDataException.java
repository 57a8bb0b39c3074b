/*
 * Wraps a caught exception as an IPushCommonException with code -200.
 */
package com.ixrenix.ipush.core.exp;

public class IPushDataException extends IPushCommonException {

    public String errorMessage;

    public IPushDataException(Exception e) {
        super(-200, e);
    }
    
}
