// Stand-in for the mini-program runtime's weex engine: keeps the modules registered by name and
// calls their @JSMethod methods as a mini-program's script does (the driver's "module" step). A
// module is made at its first call after it was registered.
package com.taobao.weex;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class WXSDKEngine {
  private static final Map<String, Class<? extends WXModule>> modules = new HashMap<>();
  private static final Map<String, WXModule> instances = new HashMap<>();
  private static Consumer<String> logger = System.err::println;

  /** Where the runtime's log lines go. */
  public static void setLogger(Consumer<String> printer) {
    logger = printer;
  }

  /**
   * Returns nothing and declares no exception, whereas weex's registerModule returns a boolean and
   * declares WXException.
   */
  public static synchronized void registerModule(String name, Class<? extends WXModule> moduleClass) {
    modules.put(name, moduleClass);
    instances.remove(name);
  }

  /** Whether the runtime calls this module method on the UI thread; else it calls it on its JS thread. */
  public static synchronized boolean onUiThread(String name, String method) {
    Method m = jsMethod(modules.get(name), method);
    return m == null || m.getAnnotation(JSMethod.class).uiThread();
  }

  /** The @JSMethod method of that name, or null. */
  private static Method jsMethod(Class<?> moduleClass, String method) {
    for (Method m : moduleClass == null ? new Method[0] : moduleClass.getMethods()) {
      if (m.getName().equals(method) && m.isAnnotationPresent(JSMethod.class)) {
        return m;
      }
    }
    return null;
  }

  /**
   * A mini-program calls a module method: its String parameters get args, a JSCallback parameter
   * gets callback. Returns what the method returns; null when it throws.
   */
  public static Object callModuleMethod(String name, String method, String args, JSCallback callback)
      throws Exception {
    WXModule module;
    synchronized (WXSDKEngine.class) {
      Class<? extends WXModule> moduleClass = modules.get(name);
      if (moduleClass == null) {
        throw new IllegalArgumentException("no module " + name);
      }
      module = instances.get(name);
      if (module == null) {
        module = moduleClass.getDeclaredConstructor().newInstance();
        instances.put(name, module);
      }
    }
    Method m = jsMethod(module.getClass(), method);
    if (m == null) {
      throw new NoSuchMethodException(name + "." + method);
    }
    Class<?>[] types = m.getParameterTypes();
    Object[] values = new Object[types.length];
    // Every String parameter gets the same raw args text and any other non-callback parameter gets
    // null, whereas weex converts each script argument to its parameter's type.
    for (int i = 0; i < types.length; i++) {
      values[i] = types[i] == JSCallback.class ? callback : types[i] == String.class ? args : null;
    }
    try {
      return m.invoke(module, values);
    } catch (InvocationTargetException e) {
      // As the runtime does: a method that throws is logged, its callback is not called.
      Throwable cause = e.getCause();
      logger.accept("js-error " + name + " " + method + " " + cause.getClass().getSimpleName() + ": "
          + cause.getMessage());
      return null;
    }
  }
}
