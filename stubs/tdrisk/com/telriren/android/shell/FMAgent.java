// Stand-in for the TD device-risk SDK's agent (com.telriren.android.shell.FMAgent; the SDK is not
// served). init checks and keeps the options, as the SDK's own ConfigBuilder.notifyAndThrow does for
// a blank partner code; getBlackBox gives the device info: Base64 of a JSON record of the options,
// the app and the device (no server, no native code), null before init.
package com.telriren.android.shell;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

public final class FMAgent {
  private static Context context;
  private static TDOption option;

  private FMAgent() {
  }

  public static synchronized void init(Context context, TDOption option) {
    if (TextUtils.isEmpty(option.getPartnerCode())) {
      throw new IllegalArgumentException("partnerCode is empty");
    }
    FMAgent.context = context;
    FMAgent.option = option;
  }

  public static synchronized String getBlackBox() {
    if (option == null) {
      return null;
    }
    try {
      JSONObject info = new JSONObject()
          .put("partnerCode", option.getPartnerCode())
          .put("appKey", option.getAppKey())
          .put("country", option.getCountry())
          .put("package", context.getPackageName())
          .put("androidId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID))
          .put("manufacturer", Build.MANUFACTURER)
          .put("model", Build.MODEL)
          .put("sdk", Build.VERSION.SDK_INT);
      return Base64.encodeToString(info.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    } catch (Exception e) {
      return null;
    }
  }
}
