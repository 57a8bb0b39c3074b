/*
 * Implementers must handle their own id and failures. Only onRecvManuId has an empty default.
 */
package com.ixrenix.ipush.core;

/**
 * Told of the client's registration: its own reg id (xwId), a vendor channel's id and failures.
 */
public interface IPushEventListener {

    void onReceiveXwId(String xwId);

    default void onRecvManuId(String manuId) {
    }

    void failedHandler(int code, Exception e);
}
