/*
 * Reuses StateHandler's send-and-record flow unchanged and changes only the type, command and
 * request codes.
 */
package com.ixrenix.ipush.core.v4;

/**
 * Handles type 4, unbinding an alias from this reg id (request "7"), recorded as UNBIND_ALIAS.
 */
public class ActionHandler extends StateHandler {

    public ActionHandler(PushClient2 client) {
        super(client, 4, "UNBIND_ALIAS", "7");
    }
}
