// Stand-in for the TD device-risk SDK's options (com.telriren.android.shell.TDOption, the names the
// app's code uses for that SDK; the SDK is not served): the partner code, app key and country.
package com.telriren.android.shell;

public class TDOption {
  private final String partnerCode;
  private final String appKey;
  private final String country;

  public TDOption(String partnerCode, String appKey, String country) {
    this.partnerCode = partnerCode;
    this.appKey = appKey;
    this.country = country;
  }

  public String getPartnerCode() {
    return partnerCode;
  }

  public String getAppKey() {
    return appKey;
  }

  public String getCountry() {
    return country;
  }
}
