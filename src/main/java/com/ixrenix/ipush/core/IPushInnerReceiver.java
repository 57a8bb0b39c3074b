/*
 * Handles one notification-click broadcast. It reports the click through IPushClient first, then
 * starts a view or launcher activity that carries the message id.
 */
package com.ixrenix.ipush.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Gets notification clicks on targets below 32 (NotificationTask): reports the click, then opens the
 * message's URL (type 1) or the app's launcher activity.
 */
public class IPushInnerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        IPushClient.reportClickEvent(context, intent);
        Intent open;
        // Type 1 with a uri extra opens that URL. Any other type, or a missing uri, falls back to
        // the launcher intent.
        if (intent.getIntExtra("type", 0) == 1 && intent.getStringExtra("uri") != null) {
            open = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("uri")));
        } else {
            open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        }
        // A package without a launcher activity gives a null intent, and then nothing starts,
        // although the click was already reported.
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open.putExtra("msgid", intent.getStringExtra("msgid"));
            context.startActivity(open);
        }
    }
}
