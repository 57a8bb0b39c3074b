// Stands in for the vivo push SDK's configuration (com.vivo.push, not served): whether the user
// agreed to the privacy statement, without which push does not turn on.
package com.vivo.push;

public class PushConfig {
  final boolean agreePrivacyStatement;

  private PushConfig(boolean agreePrivacyStatement) {
    this.agreePrivacyStatement = agreePrivacyStatement;
  }

  public static class Builder {
    private boolean agreePrivacyStatement;

    public Builder agreePrivacyStatement(boolean agree) {
      this.agreePrivacyStatement = agree;
      return this;
    }

    public PushConfig build() {
      return new PushConfig(agreePrivacyStatement);
    }
  }
}
