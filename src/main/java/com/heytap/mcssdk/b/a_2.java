/*
 * Creates the default notification channel with id "Heytap PUSH" inside a Runnable handed to
 * f_2.a. The runnable skips the work once e_2.c().a() reports true; otherwise it resolves a
 * display name, creates the channel through the static bridge, and stores the boolean outcome with
 * e_2.c().a(isCreated).
 */
package com.heytap.mcssdk.b;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mcssdk.utils.e_2;
import com.heytap.mcssdk.utils.f_2;
import com.ixrenix.ipush.oppo.R;

public class a_2 {

    public static final String a = "Heytap PUSH";
    private static final String b = "System Default Channel";
    private static final int c = NotificationManager.IMPORTANCE_DEFAULT;

    public void a(final Context context) {
        f_2.a(new Runnable() {
            @Override public void run() {
                if (e_2.c().a()) {
                    return;
                }
                String channelName = context.getString(R.string.system_default_channel);
                // An empty resource string falls back to b, so the channel is never created with a
                // blank name.
                if (TextUtils.isEmpty(channelName)) {
                    channelName = b;
                }
                boolean isCreated =
                    a(a_2.this, context, a, channelName, c);
                e_2.c().a(isCreated);
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.O) private boolean a(Context context, String id, String name,
        int importance) {
        // With no context or notification service the method returns false, and that false is what
        // gets recorded as the outcome.
        if (context == null) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return false;
        }
        manager.createNotificationChannel(new NotificationChannel(id, name, importance));
        return true;
    }

    /**
     * Static bridge that lets the anonymous Runnable call the private overload by passing a_2.this
     * as an explicit receiver.
     */
    public static boolean a(a_2 channelHelper, Context context, String id,
        String name, int importance) {
        return channelHelper.a(context, id, name, importance);
    }
}
