/*
 * Copies four string extras of a broadcast intent into a new IPushMessage; each missing extra
 * leaves its field null.
 */
package com.ixrenix.ipush.core;

import android.content.Intent;

import com.ixrenix.ipush.core.data.IPushMessage;

/**
 * Reads a message from the extras NotificationTask broadcasts (msgid, mstTitle, msgContent, msgExtra).
 */
public class MessageParser {

    public IPushMessage parseMessage(Intent intent) {
        IPushMessage msg = new IPushMessage();
        msg.id = intent.getStringExtra("msgid");
        // The title is read from the mstTitle key, so senders must use that exact key.
        msg.title = intent.getStringExtra("mstTitle");
        msg.content = intent.getStringExtra("msgContent");
        msg.extra = intent.getStringExtra("msgExtra");
        return msg;
    }
}
