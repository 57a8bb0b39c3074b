// Stand-in for the dx risk SDK's entry point (com.dx.mobile.risk.RiskSdk; the vendor SDK is not
// served). setupInstance keeps the app context, setAllowPrivacyList the privacy flags; the apps it
// hands out compute their tokens from those, the app id and the device (no server, no native code).
package com.dx.mobile.risk;

import android.content.Context;
import android.provider.Settings;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicLong;

public class RiskSdk {
  private final Context context;
  private final AtomicLong sequence = new AtomicLong();
  private volatile long allowPrivacyList;

  private RiskSdk(Context context) {
    this.context = context;
  }

  public static RiskSdk setupInstance(Context context) {
    return new RiskSdk(context);
  }

  public void setAllowPrivacyList(long flags) {
    allowPrivacyList = flags;
  }

  /** Each token is new: the digest of the app id, the package, the device id, the flags and a sequence number. */
  public RiskApp getRiskApp(String appId) {
    return () -> {
      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      String input = appId + "|" + context.getPackageName() + "|" + deviceId + "|" + allowPrivacyList
          + "|" + sequence.incrementAndGet();
      try {
        StringBuilder token = new StringBuilder("dx");
        for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8))) {
          token.append(String.format("%02x", b));
        }
        return token.substring(0, 34);
      } catch (Exception e) {
        return null;
      }
    };
  }
}
