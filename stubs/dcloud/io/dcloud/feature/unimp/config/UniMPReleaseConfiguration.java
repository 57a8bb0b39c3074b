// Stand-in for the uni-mini-program runtime's release options: the .wgt to unpack.
package io.dcloud.feature.unimp.config;

public class UniMPReleaseConfiguration {
  public String wgtPath;
}
