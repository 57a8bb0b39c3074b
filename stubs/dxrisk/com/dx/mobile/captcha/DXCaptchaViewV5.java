// Stand-in for the dx captcha SDK's version-5 view (com.dx.mobile.captcha.DXCaptchaViewV5).
package com.dx.mobile.captcha;

import android.content.Context;

public class DXCaptchaViewV5 extends DXCaptchaView {
  public DXCaptchaViewV5(Context context) {
    super(context);
  }
}
