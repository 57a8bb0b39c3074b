// Stand-in for the base class of the mini-program runtime's (weex) modules.
package com.taobao.weex.common;

/**
 * Empty, unlike weex's WXModule, which holds mWXSDKInstance.
 */
public abstract class WXModule {}
