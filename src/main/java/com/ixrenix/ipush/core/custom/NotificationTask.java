/*
 * Builds one Android notification for a pushed custom message, posts it, then tells the app about
 * the message by broadcast. The constructor reserves an id from the shared counter in
 * NotificationHelper. doInBackground picks a click PendingIntent from the app's target SDK and the
 * message's click action type, creates the channel, optionally downloads the image, and leaves the
 * result in the builder field. onPostExecute posts builder under the reserved id, writes a trace
 * line and broadcasts the message fields under a package-scoped permission.
 */
package com.ixrenix.ipush.core.custom;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import com.ixrenix.ipush.core.IPushInnerReceiver;
import com.ixrenix.ipush.core.LogBuilder;
import com.ixrenix.ipush.core.data.IPush4LogAction;
import com.ixrenix.ipush.core.data.IPushCustomMsg;
import com.ixrenix.ipush.core.exp.IPush4LogHandler;
import com.ixrenix.ipush.core.exp.IPushTracer;
import com.ixrenix.ipush.core.thread.BackgroundTask;
import com.ixrenix.ipush.core.utils.DeviceUtil;
import com.google.gson.Gson;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Objects;

public class NotificationTask extends BackgroundTask {
    public Notification.Builder builder;
    public final NotificationHelper helper;
    public final Context context;
    public final IPushCustomMsg message;
    /**
     * Serves as both the notify id and the PendingIntent request code, so each posted notification
     * keeps its own click intent.
     */
    public final int notificationId;

    @Override
    public void onPreExecute() {

    }

    /**
     * Fills builder and returns null. onPostExecute reads builder, not the result, so it only
     * works after this has run.
     */
    @Override
    public Object doInBackground(Object[] inputData) {
        // The request code is the notification's own id, so no other notification's intent
        // replaces this one's.
        int pendingIntentRequestCode = this.notificationId;
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, and
        // FLAG_IMMUTABLE stops the receiver from altering the intent.
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent notificationPendingIntent;
        // S_V2 is API 32, so an app targeting 31 takes the receiver branch, and one targeting 33
        // takes the direct-activity branch below.
        if (this.context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S_V2) {
            // clicks go through the inner receiver, except for activity actions
            Intent intent = new Intent(this.context, IPushInnerReceiver.class);
            // msgid and type travel with the broadcast so the receiver can tell which message was
            // tapped and how to handle it.
            intent.putExtra("msgid", this.message.getMsgId());
            if (this.message.getClickAction() != null) {
                int type = this.message.getClickAction().getType();
                intent.putExtra("type", type);
                // Type 1 still goes through the receiver, with the click URL added under the uri
                // extra.
                if (type == 1) {
                    intent.putExtra("uri", this.message.getClickAction().getUrl());
                    notificationPendingIntent = PendingIntent.getBroadcast(this.context, pendingIntentRequestCode, intent, pendingIntentFlags);
                } else if (type == 2) {
                    Intent activityIntent = new Intent();
                    // For type 2 the click URL is used as an intent action, and setPackage limits
                    // matching activities to this app.
                    activityIntent.setAction(this.message.getClickAction().getUrl());
                    activityIntent.putExtra("msgid", this.message.getMsgId());
                    activityIntent.setPackage(this.context.getPackageName());
                    if (this.message.getExtra() != null && this.message.getExtra().containsKey("activityUrlParams")) {
                        activityIntent.putExtra("activityUrlParams", (String) this.message.getExtra().get("activityUrlParams"));
                    }
                    // NEW_TASK is needed because the activity is started from a non-activity
                    // context.
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    notificationPendingIntent = PendingIntent.getActivity(this.context, pendingIntentRequestCode, activityIntent, pendingIntentFlags);
                } else {
                    notificationPendingIntent = PendingIntent.getBroadcast(this.context, pendingIntentRequestCode, intent, pendingIntentFlags);
                }
            } else {
                // Without a click action, type is set to 0 explicitly, so the receiver always gets
                // a type extra.
                intent.putExtra("type", 0);
                notificationPendingIntent = PendingIntent.getBroadcast(this.context, pendingIntentRequestCode, intent, pendingIntentFlags);
            }
        } else {
            // newer targets open the activity directly
            Intent launchIntent;
            if (this.message.getClickAction() != null) {
                int type = this.message.getClickAction().getType();
                if (type == 1) {
                    // Type 1 opens the URL with ACTION_VIEW, so any installed app that handles
                    // that URL can answer the tap.
                    Uri uri = Uri.parse(this.message.getClickAction().getUrl());
                    launchIntent = new Intent(Intent.ACTION_VIEW, uri);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    launchIntent.putExtra("msgid", this.message.getMsgId());
                    launchIntent.putExtra("uri", this.message.getClickAction().getUrl());
                } else if (type == 2) {
                    launchIntent = new Intent();
                    launchIntent.setAction(this.message.getClickAction().getUrl());
                    launchIntent.putExtra("msgid", this.message.getMsgId());
                    launchIntent.setPackage(this.context.getPackageName());
                    if (this.message.getExtra() != null && this.message.getExtra().containsKey("activityUrlParams")) {
                        launchIntent.putExtra("activityUrlParams", (String) this.message.getExtra().get("activityUrlParams"));
                    }
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    // getLaunchIntentForPackage returns null when the package has no launcher
                    // activity, and then the flags and msgid are not set.
                    launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                    if (launchIntent != null) {
                        // CLEAR_TOP with SINGLE_TOP brings an already running launcher activity to
                        // the front instead of stacking a new copy.
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        launchIntent.putExtra("msgid", this.message.getMsgId());
                    }
                }
            } else {
                launchIntent = this.context.getPackageManager().getLaunchIntentForPackage(this.context.getPackageName());
                if (launchIntent != null) {
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    launchIntent.putExtra("msgid", this.message.getMsgId());
                }
            }
            notificationPendingIntent = PendingIntent.getActivity(this.context, pendingIntentRequestCode, launchIntent, pendingIntentFlags);
        }

        // setAutoCancel removes the notification on tap, and BigTextStyle lets long content
        // expand.
        this.builder = new Notification.Builder(context).setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(Notification.PRIORITY_DEFAULT).setContentTitle(this.message.getTitle())
                .setContentText(this.message.getContent()).setContentIntent(notificationPendingIntent)
                .setStyle(new Notification.BigTextStyle()).setAutoCancel(true);
        {
            // The channel id is the package name, so every message shares one channel. Re-creating
            // an existing channel does not change the importance the user has set for it.
            String id = this.context.getPackageName();
            String name = "IPushCustomMsg";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager mNotificationManager =
                    (NotificationManager) this.context.
                            getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
            builder.setChannelId(id);
        }
        // A null or empty image skips the download. Any failure while fetching is caught, so the
        // notification still posts without a picture.
        if (this.message.getImage() != null && !this.message.getImage().isEmpty()) {
            try {
                String imageUrl = this.message.getImage();
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode, and that null is then used
                // as the large icon.
                Bitmap curImageBitmap = BitmapFactory.decodeStream(input);
                input.close();
                this.builder.setLargeIcon(curImageBitmap);
                // Only when the manufacturer string equals MEIZU exactly is BigTextStyle replaced
                // by a picture style. Passing null to bigLargeIcon hides the large icon in the
                // expanded view.
                if (Objects.equals(DeviceUtil.INSTANCE.getManufacturer(), "MEIZU")) {
                    // 魅族
                    this.builder.setStyle(
                            new Notification.BigPictureStyle()
                                    .bigPicture(curImageBitmap)
                                    .bigLargeIcon((Bitmap) null)
                    );
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // A small icon is needed before build(), so the app's own icon is used.
        this.builder.setSmallIcon(context.getApplicationInfo().icon);
        return null;
    }

    @Override
    public void onPostExecute(Object result) {

        NotificationManager mNotificationManager =
                (NotificationManager) this.context.
                        getSystemService(Context.NOTIFICATION_SERVICE);
        // Each task took its own id when created, so earlier notifications are not replaced.
        mNotificationManager.notify(this.notificationId, this.builder.build());

        IPushTracer.d(NotificationHelper.TAG,
                IPush4LogHandler.makeBizLog("MqClientCallback", IPush4LogAction.MSG_ARRIVED,
                        LogBuilder.start("recv a notification msg ").append(this.message.getContent()).toString()));
        // Listeners get the message as plain extras under the key names used here, including
        // mstTitle. A null title or content becomes an empty string.
        Intent intent = new Intent();
        intent.setAction("com.ixrenix.ipush.NOTI_MESSAGE");
        intent.putExtra("msgid", this.message.getMsgId());
        intent.putExtra("msgType", "normalMsg");
        intent.putExtra("mstTitle", this.message.getTitle() != null ? this.message.getTitle() : "");
        intent.putExtra("msgContent", this.message.getContent() != null ? this.message.getContent() : "");
        if (this.message.getExtra() != null) {
            // Extra is serialized to JSON with Gson, so receivers parse one string rather than a
            // bundle.
            intent.putExtra("msgExtra", new Gson().toJson(this.message.getExtra()));
        } else {
            intent.putExtra("msgExtra", "");
        }
        // Only receivers holding the permission named from this package get the broadcast.
        this.context.sendBroadcast(intent, this.context.getPackageName() + ".ipush.permission.IPUSH_RECEIVE");
    }

    public NotificationTask(NotificationHelper helper, Context context, IPushCustomMsg message) {
        this.helper = helper;
        this.context = context;
        this.message = message;
        // Post-increment: when the counter is 5, this task takes 5 and the next task takes 6.
        this.notificationId = NotificationHelper.notificationId++;
    }


}
