package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import io.flutter.driver.ScriptDriver;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngineCache;
import java.io.FileReader;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's host here: Robolectric installs the app (signed with the debug certificate below),
 * launches its start activity and hands its engine to the Flutter stand-in's driver, which runs
 * the script given by -Dscript. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /** The debug signing certificate the host installs the app with. */
  public static final String DEBUG_CERTIFICATE = "308201e530820150a00302010202044d454c52";

  private static Activity started;

  public static final ScriptDriver.Host HOST = new ScriptDriver.Host() {
    @Override
    public void idle(long millis) {
      idleFor(millis);
    }

    @Override
    public View window() {
      Dialog dialog = ShadowDialog.getLatestDialog();
      return (dialog != null && dialog.isShowing() ? dialog.getWindow() : started.getWindow()).getDecorView();
    }
  };

  private static void idleFor(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis)));
      if (millis > 0) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    } while (System.currentTimeMillis() < end);
  }

  /** Installs the app as a signed package and launches its start activity. */
  public static FlutterActivity launch() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    PackageInfo info = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName());
    info.signatures = new Signature[] {new Signature(DEBUG_CERTIFICATE)};
    @SuppressWarnings("unchecked")
    Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(
        System.getProperty("activity", "io.flutter.embedding.android.FlutterActivity"));
    Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, start);
    started = Robolectric.buildActivity(start, intent).setup().get();
    // Cached as MainActivity caches its engine, for the plugins that look it up.
    FlutterEngineCache.getInstance().put("melrefen", ((FlutterActivity) started).getFlutterEngine());
    return (FlutterActivity) started;
  }

  @Test
  public void run() throws Exception {
    FlutterActivity activity = launch();
    try (FileReader script = new FileReader(System.getProperty("script", "examples/start.txt"))) {
      new ScriptDriver(activity.getFlutterEngine(), HOST).run(script);
    }
  }
}
