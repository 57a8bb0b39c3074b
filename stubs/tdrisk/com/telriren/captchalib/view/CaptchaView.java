// Stand-in for the TD captcha SDK's view (com.telriren.captchalib.view.CaptchaView; the SDK is not
// served). It shows one button, labelled "Confirm", whose click hands the listener the result JSON:
// a validate token made from the options and the time of the click, and the options it was for.
package com.telriren.captchalib.view;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import com.telriren.android.shell.TDOption;
import org.json.JSONObject;

public class CaptchaView extends FrameLayout {
  public interface Listener {
    void onSuccess(String resultJson);
  }

  public CaptchaView(Context context, TDOption option, Listener listener) {
    super(context);
    Button button = new Button(context);
    button.setText("Confirm");
    button.setOnClickListener(v -> {
      try {
        String seed = option.getPartnerCode() + "|" + option.getAppKey() + "|" + System.nanoTime();
        listener.onSuccess(new JSONObject()
            .put("validateToken", "td" + Integer.toHexString(seed.hashCode()) + Long.toHexString(System.nanoTime()))
            .put("partnerCode", option.getPartnerCode())
            .put("appKey", option.getAppKey())
            .toString());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    addView(button);
  }
}
