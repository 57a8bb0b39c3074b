// Stand-in for the dx captcha SDK's event (com.dx.mobile.captcha.DXCaptchaEvent): its text names it.
package com.dx.mobile.captcha;

public final class DXCaptchaEvent {
  private final String eventText;

  DXCaptchaEvent(String eventText) {
    this.eventText = eventText;
  }

  public String getEventText() {
    return eventText;
  }

  @Override
  public String toString() {
    return eventText;
  }
}
