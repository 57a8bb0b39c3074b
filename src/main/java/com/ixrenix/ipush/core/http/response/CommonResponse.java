/*
 * Holds one server answer. status is a plain int, so matching an ErrorCode means comparing with
 * its value, such as 1000 for success.
 */
package com.ixrenix.ipush.core.http.response;

/**
 * The server's answer to a request: status (ErrorCode value), data (JSON text) and message.
 */
public class CommonResponse {
    private int status;
    private String data;
    private String msg;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
