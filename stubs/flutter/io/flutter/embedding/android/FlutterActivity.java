// Stand-in for the Flutter embedding's FlutterActivity: onCreate makes the engine, configures it
// (the default registers io.flutter.plugins.GeneratedPluginRegistrant, as the real host does) and
// attaches it to this activity. It draws nothing: the Dart side is the driver (io.flutter.driver).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
  private static final String TAG = "FlutterActivity";
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
    flutterEngine.attachToActivity(this);
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getDeclaredMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (Exception e) {
      Log.w(TAG, "Tried to automatically register plugins with FlutterEngine but could not", e);
    }
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) {
      // Only detaches here; the real activity also destroys an engine it created itself, which
      // this stub never does.
      flutterEngine.detachFromActivity();
    }
    super.onDestroy();
  }
}
