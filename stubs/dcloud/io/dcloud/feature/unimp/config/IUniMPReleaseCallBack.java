// Stand-in for the uni-mini-program runtime's release callback: code 1 and the run path, or -1 and
// the reason.
package io.dcloud.feature.unimp.config;

public interface IUniMPReleaseCallBack {
  void onCallBack(int code, Object result);
}
