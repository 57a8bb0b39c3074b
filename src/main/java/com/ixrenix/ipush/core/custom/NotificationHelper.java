/*
 * Parses a JSON payload into IPushCustomMsg with Gson, then starts a new NotificationTask with
 * that message, the context and this helper.
 */
package com.ixrenix.ipush.core.custom;

import android.content.Context;

import com.ixrenix.ipush.core.data.IPushCustomMsg;
import com.google.gson.Gson;

import java.util.Random;

/**
 * Turns an arrived message into a notification (NotificationTask).
 */
public class NotificationHelper {
    public static final String TAG = "NotificationHelper";
    public static final Random random = new Random();
    /**
     * Static and mutable, so every helper shares one counter.
     */
    public static int notificationId = 0;

    public void onCustomMsgArrived(Context context, String payload) {
        IPushCustomMsg message = new Gson().fromJson(payload, IPushCustomMsg.class);
        new NotificationTask(this, context, message).execute();
    }
}
