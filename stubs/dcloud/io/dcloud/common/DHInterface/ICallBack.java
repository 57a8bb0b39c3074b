// Stand-in for the uni-mini-program runtime's general callback (state and result).
package io.dcloud.common.DHInterface;

public interface ICallBack {
  Object onCallBack(int state, Object result);
}
