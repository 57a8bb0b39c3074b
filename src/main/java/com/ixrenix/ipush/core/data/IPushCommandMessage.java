/*
 * Holds one command result in final fields that only the constructor sets and that only getters
 * expose. resultCode is one of ErrorCode's two constants, or null if the caller passes null.
 */
package com.ixrenix.ipush.core.data;

/**
 * The result of a command (BIND_ALIAS, REPORT_CLICK_EVENT, ...) handed to the app's receiver.
 */
public class IPushCommandMessage {
    private final String commandKey;
    private final ErrorCode resultCode;
    private final String errorMsg;
    private final String extra;

    public IPushCommandMessage(String commandKey, ErrorCode resultCode, String errorMsg, String extra) {
        this.commandKey = commandKey;
        this.resultCode = resultCode;
        this.errorMsg = errorMsg;
        this.extra = extra;
    }

    public String getCommandKey() {
        return commandKey;
    }

    public ErrorCode getResultCode() {
        return resultCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getExtra() {
        return extra;
    }
}
