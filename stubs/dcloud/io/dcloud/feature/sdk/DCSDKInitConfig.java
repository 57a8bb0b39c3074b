// Stand-in for the uni-mini-program runtime's init options (capsule, menu font, background, recents).
// The stand-in draws no capsule or menu and has no recents, so the options change nothing.
package io.dcloud.feature.sdk;

public class DCSDKInitConfig {
  public static class Builder {
    public Builder setCapsule(boolean capsule) {
      return this;
    }

    public Builder setMenuDefFontSize(String size) {
      return this;
    }

    public Builder setMenuDefFontColor(String color) {
      return this;
    }

    public Builder setMenuDefFontWeight(String weight) {
      return this;
    }

    public Builder setEnableBackground(boolean enable) {
      return this;
    }

    public Builder setUniMPFromRecents(boolean fromRecents) {
      return this;
    }

    public DCSDKInitConfig build() {
      return new DCSDKInitConfig();
    }
  }
}
