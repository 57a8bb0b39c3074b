// Stand-in for the uni-mini-program runtime's handle of an opened mini-program (see DCUniMPSDK).
package io.dcloud.feature.sdk.Interface;

public interface IUniMP {
  String getAppid();

  boolean isRuning();

  boolean showUniMP();

  boolean hideUniMP();

  boolean closeUniMP();
}
