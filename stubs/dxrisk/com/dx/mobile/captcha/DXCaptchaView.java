// Stand-in for the dx captcha SDK's view (com.dx.mobile.captcha.DXCaptchaView, a WebView). It loads
// no page: startToLoad shows one button, labelled "Verify", whose click sends the "success" event with
// a token made from the app id given to init and the time of the click.
package com.dx.mobile.captcha;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Button;
import java.util.HashMap;
import java.util.Map;

public class DXCaptchaView extends WebView {
  private String appId;

  public DXCaptchaView(Context context) {
    super(context);
  }

  public void init(String appId) {
    this.appId = appId;
  }

  public void startToLoad(DXCaptchaListener listener) {
    Button button = new Button(getContext());
    button.setText("Verify");
    button.setOnClickListener(v -> {
      Map<String, String> args = new HashMap<>();
      args.put("token", Integer.toHexString(appId.hashCode()) + Long.toHexString(System.nanoTime()));
      listener.handleEvent(this, new DXCaptchaEvent("success"), args);
    });
    addView(button);
  }

  @Override
  public void destroy() {
    removeAllViews();
    super.destroy();
  }
}
