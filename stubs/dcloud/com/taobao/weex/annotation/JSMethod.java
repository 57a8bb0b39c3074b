// Stand-in for the weex annotation that exposes a module method to mini-program scripts.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
  /**
   * Weex's JSMethod also declares an alias element, which is absent here.
   */
  boolean uiThread() default true;
}
