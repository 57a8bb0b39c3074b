// Stands in for the vivo push SDK's client (com.vivo.push, not served): the members the app calls.
// Push runs on vivo devices only; once initialized with the privacy statement agreed, turning push
// on makes a reg id from the app and the device, which getRegId hands to its listener. Results come
// back through the listeners, on the caller's thread.
package com.vivo.push;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import com.vivo.push.listener.IPushQueryActionListener;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PushClient {
  /** turnOnPush states of this stand-in: 0 on, else why not. */
  static final int STATE_NOT_INITIALIZED = 101;
  static final int STATE_PRIVACY_NOT_AGREED = 102;
  static final int STATE_NOT_SUPPORTED = 103;
  /** getRegId failure: push is not on. */
  static final int FAIL_PUSH_OFF = 10001;

  private static PushClient instance;
  private final Context context;
  private PushConfig config;
  private String regId;

  private PushClient(Context context) {
    this.context = context;
  }

  public static synchronized PushClient getInstance(Context context) {
    if (instance == null || instance.context != context.getApplicationContext()) {
      instance = new PushClient(context.getApplicationContext());
    }
    return instance;
  }

  public void initialize(PushConfig config) {
    this.config = config;
  }

  /** vivo push is served by the system of vivo devices. */
  public boolean isSupport() {
    return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
  }

  public void turnOnPush(IPushActionListener listener) {
    int state = config == null ? STATE_NOT_INITIALIZED
        : !config.agreePrivacyStatement ? STATE_PRIVACY_NOT_AGREED
        : !isSupport() ? STATE_NOT_SUPPORTED : 0;
    if (state == 0) {
      String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      // The vivo SDK gets its reg id from the vivo push service; this stub derives it on the
      // device as a name-based UUID of package, model and Android id, so one app on one device
      // gets the same one each time.
      regId = UUID.nameUUIDFromBytes((context.getPackageName() + "|" + Build.MODEL + "|" + device)
          .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
    listener.onStateChanged(state);
  }

  public void getRegId(IPushQueryActionListener listener) {
    if (regId == null) {
      listener.onFail(FAIL_PUSH_OFF);
    } else {
      listener.onSuccess(regId);
    }
  }
}
