// Stand-in for the weex callback that hands a module's result back to the mini-program script.
package com.taobao.weex.bridge;

public interface JSCallback {
  /**
   * Weex's JSCallback also has invokeAndKeepAlive, which is absent here.
   */
  void invoke(Object data);
}
