// Stands in for the Xiaomi push SDK's client (com.xiaomi.mipush.sdk, not served): the members the
// app calls. Registering makes a reg id from the app, its Mi app id and the device, keeps it, and
// hands the result to the app's PushMessageReceiver the way the Mi push service does: a broadcast
// to the app's package with the action the receiver is declared for.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;

public abstract class MiPushClient {
  static final String RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
  private static final String PREFS = "mipush";

  /** Registers the app with its Mi app id and key; the result reaches the app's receiver. */
  public static void registerPush(Context context, String appId, String appKey) {
    MiPushCommandMessage result;
    if (appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
      result = new MiPushCommandMessage("register", Collections.emptyList(), 70000001L, "invalid app id or app key");
    } else {
      String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      String regId = digest(context.getPackageName() + "|" + appId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + device);
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("reg_id", regId).commit();
      result = new MiPushCommandMessage("register", Collections.singletonList(regId), 0L, null);
    }
    // Here the result is broadcast at once from the app itself; the real client gets the result
    // from the Mi push service.
    context.sendBroadcast(new Intent(RECEIVE_MESSAGE).setPackage(context.getPackageName())
        .putExtra(PushMessageReceiver.TYPE, "command").putExtra(PushMessageReceiver.DATA, result.toJson()));
  }

  /** The reg id of the last registration, or null before the first. */
  public static String getRegId(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("reg_id", null);
  }

  private static String digest(String text) {
    try {
      StringBuilder out = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
        out.append(String.format("%02x", b));
      }
      return out.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
