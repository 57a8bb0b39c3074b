/*
 * Both success and failure reach the listener as plain strings.
 */
package com.ixrenix.ipush.core;

/**
 * Gets the server's answer to a user request: its data on success, its message on failure.
 */
public interface IPushUserActionListener {

    void onSuccess(String data);

    void failed(String msg);
}
