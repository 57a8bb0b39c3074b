// Stand-in for the Flutter embedding's FlutterEngine: holds the Dart side (DartExecutor) and the
// plugins, and attaches ActivityAware plugins to the activity that shows the engine.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import java.util.LinkedHashMap;
import java.util.Map;

public class FlutterEngine {
  private final DartExecutor dartExecutor = new DartExecutor();
  private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding pluginBinding;
  private ActivityPluginBinding activityBinding;

  private final PluginRegistry registry = new PluginRegistry() {
    @Override
    public void add(FlutterPlugin plugin) {
      if (has(plugin.getClass())) {
        return;
      }
      plugins.put(plugin.getClass(), plugin);
      plugin.onAttachedToEngine(pluginBinding);
      if (plugin instanceof ActivityAware && activityBinding != null) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }

    @Override
    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
      return plugins.containsKey(pluginClass);
    }

    @Override
    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
      return plugins.get(pluginClass);
    }

    @Override
    public void remove(Class<? extends FlutterPlugin> pluginClass) {
      FlutterPlugin plugin = plugins.remove(pluginClass);
      if (plugin == null) {
        return;
      }
      if (plugin instanceof ActivityAware && activityBinding != null) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
      plugin.onDetachedFromEngine(pluginBinding);
    }
  };

  public FlutterEngine(Context context) {
    pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this);
  }

  public DartExecutor getDartExecutor() {
    return dartExecutor;
  }

  public PluginRegistry getPlugins() {
    return registry;
  }

  public void attachToActivity(Activity activity) {
    // The binding offers only the activity; the real one also offers the lifecycle and listeners
    // for permission and activity results.
    activityBinding = () -> activity;
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
      }
    }
  }

  /**
   * Always calls onDetachedFromActivity; unlike the real engine, nothing here ever calls the
   * config-change detach and reattach callbacks.
   */
  public void detachFromActivity() {
    for (FlutterPlugin plugin : plugins.values()) {
      if (plugin instanceof ActivityAware) {
        ((ActivityAware) plugin).onDetachedFromActivity();
      }
    }
    activityBinding = null;
  }
}
