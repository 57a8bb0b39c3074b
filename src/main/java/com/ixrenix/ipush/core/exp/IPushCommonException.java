/*
 * Wraps a cause both as the standard exception cause and as the public exception field. Its code
 * can be changed after construction through setMyExpCode.
 */
package com.ixrenix.ipush.core.exp;

/**
 * An SDK failure: its error code and the exception behind it.
 */
public class IPushCommonException extends Exception {

    public int code;
    public Exception exception;

    public IPushCommonException(int code, Exception e) {
        super(e);
        this.code = code;
        this.exception = e;
    }

    public void setMyExpCode(int code) {
        this.code = code;
    }

    /**
     * genExpMsg(-101, "连接失败", "timeout") gives "[-101] 连接失败: timeout".
     */
    public static String genExpMsg(int code, String title, String detail) {
        return "[" + code + "] " + title + ": " + detail;
    }
}
