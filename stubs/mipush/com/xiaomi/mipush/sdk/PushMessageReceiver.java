// Stands in for the Xiaomi push SDK's receiver (com.xiaomi.mipush.sdk, not served). The app
// declares its subclass for the action com.xiaomi.mipush.RECEIVE_MESSAGE; what the Mi push service
// sends there (extra "message_type": command, pass_through, arrived or clicked, and the message as
// JSON in "message") is handed to the callbacks below.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import org.json.JSONException;

/**
 * Lacks the real receiver's onRequirePermissions and onReceiveMessage callbacks.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
  static final String TYPE = "message_type";
  static final String DATA = "message";

  @Override
  public void onReceive(Context context, Intent intent) {
    String type = String.valueOf(intent.getStringExtra(TYPE));
    String data = intent.getStringExtra(DATA);
    try {
      switch (type) {
        case "command":
          MiPushCommandMessage command = MiPushCommandMessage.fromJson(data);
          if ("register".equals(command.getCommand())) {
            onReceiveRegisterResult(context, command);
          }
          onCommandResult(context, command);
          break;
        case "pass_through":
          onReceivePassThroughMessage(context, MiPushMessage.fromJson(data));
          break;
        case "arrived":
          onNotificationMessageArrived(context, MiPushMessage.fromJson(data));
          break;
        case "clicked":
          onNotificationMessageClicked(context, MiPushMessage.fromJson(data));
          break;
        default:
          Log.w("MiPush", "unknown message type " + type);
      }
    } catch (JSONException e) {
      Log.w("MiPush", "bad message " + data, e);
    }
  }

  public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageClicked(Context context, MiPushMessage message) {
  }

  public void onNotificationMessageArrived(Context context, MiPushMessage message) {
  }

  public void onCommandResult(Context context, MiPushCommandMessage message) {
  }

  public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
  }
}
