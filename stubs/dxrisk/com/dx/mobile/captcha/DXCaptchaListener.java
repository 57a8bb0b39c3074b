// Stand-in for the dx captcha SDK's listener (com.dx.mobile.captcha.DXCaptchaListener).
package com.dx.mobile.captcha;

import android.webkit.WebView;
import java.util.Map;

public interface DXCaptchaListener {
  void handleEvent(WebView view, DXCaptchaEvent event, Map<String, String> args);
}
