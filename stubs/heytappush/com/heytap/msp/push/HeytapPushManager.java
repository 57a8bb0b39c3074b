// Stands in for the HeyTap (OPPO) push SDK's manager (com.heytap.msp.push, not served): the members
// the app calls. Push is served on OPPO, OnePlus and realme devices; after init, registering with
// the app key and secret makes a register id from the app, its key and the device, keeps it, and
// hands it to the callback's onRegister (code 0), on the caller's thread.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

public class HeytapPushManager {
  /** onRegister codes of this stand-in: 0 registered, else why not. */
  static final int CODE_NOT_INITIALIZED = -1;
  static final int CODE_BAD_APP_KEY = -2;

  private static final String PREFS = "heytap_push";
  private static Context context;

  public static void init(Context ctx, boolean debug) {
    // The debug flag is ignored here; the real SDK uses it to turn on its logging.
    context = ctx.getApplicationContext();
  }

  public static boolean isSupportPush(Context ctx) {
    return Arrays.asList("OPPO", "ONEPLUS", "REALME").contains(Build.MANUFACTURER.toUpperCase(Locale.ROOT));
  }

  public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
    String pkg = ctx.getPackageName();
    if (context == null) {
      callback.onRegister(CODE_NOT_INITIALIZED, "push not initialized", pkg, null);
    } else if (appKey == null || appKey.isEmpty() || appSecret == null || appSecret.isEmpty()) {
      callback.onRegister(CODE_BAD_APP_KEY, "invalid app key or secret", pkg, null);
    } else {
      String device = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
      String id = "OPPO_CN_" + UUID.nameUUIDFromBytes((pkg + "|" + appKey + "|" + Build.MODEL + "|" + device)
          .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("register_id", id).commit();
      // The result is given at once, with no push service reached; the real SDK answers later,
      // after its push service replies.
      callback.onRegister(0, id, pkg, null);
    }
  }

  /** The register id of the last registration, or null before the first (or before init). */
  public static String getRegisterID() {
    return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("register_id", null);
  }

  /** Asks the user to allow notifications; the host's notifications are already allowed. */
  public static void requestNotificationPermission() {
  }
}
