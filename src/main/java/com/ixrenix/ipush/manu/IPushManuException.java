/*
 * Wraps any exception in an IPushCommonException carrying the fixed code -200.
 */
package com.ixrenix.ipush.manu;

import com.ixrenix.ipush.core.exp.IPushCommonException;

/**
 * 厂商通道异常
 */
public class IPushManuException  extends IPushCommonException {
    public IPushManuException(Exception e) {
        super(-200, e);
    }
}
