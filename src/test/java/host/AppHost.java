/*
 * Runs the app under Robolectric for script runs and tests. launch() gives the package a signature
 * and starts the activity named by the activity property; HOST carries the ScriptDriver's
 * callbacks into the app. The driver drives the Flutter engine, and HOST lets it idle the app,
 * send pushes, tap notifications, send Xiaomi broadcasts, read push state and find the visible
 * window. Static state is shared: RUNNING holds the activities by class, started is the start
 * activity and notificationsShown counts the notifications already printed. launch() resets them,
 * so it must come before any HOST call that uses them.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import org.robolectric.RuntimeEnvironment;
import io.flutter.driver.ScriptDriver;
import io.flutter.embedding.android.FlutterActivity;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowBuild;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.v4.PushConfig2;
import pushserver.PushServer;
import com.google.gson.JsonObject;

/**
 * The app's host here: Robolectric installs the app (signed with the debug certificate below),
 * launches its start activity and hands its engine to the Flutter stand-in's driver, which runs
 * the script given by -Dscript. Run through the README's start command. A script that pushes
 * starts the push service (PushStandIn) first; activities the app starts are launched by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  /** The debug signing certificate the host installs the app with. */
  public static final String DEBUG_CERTIFICATE = "308201e530820150a00302010202044d454c52";

  /** The app's live activities by class; an intent for one of them is delivered as a new intent. */
  private static final Map<Class<?>, ActivityController<? extends Activity>> RUNNING = new HashMap<>();
  /**
   * Set by launch(); window() falls back to it when no dialog is showing.
   */
  private static Activity started;

  public static final ScriptDriver.Host HOST = new ScriptDriver.Host() {
    @Override
    public void idle(long millis) {
      AppHost.idle(millis);
    }

    @Override
    public void push(String request) throws Exception {
      PushStandIn.get().send(request);
    }

    @Override
    public void tap(String title) throws Exception {
      NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
      for (Notification notification : shadowOf(manager).getAllNotifications()) {
        // String.valueOf turns a missing title into the text null instead of throwing, and the
        // first notification with a matching title is used.
        if (title.equals(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
          notification.contentIntent.send();
          // Sending the content intent only queues any activity it starts; launching it here makes
          // it run as a tap would.
          launchStarted();
          return;
        }
      }
      throw new IllegalArgumentException("no notification titled " + title);
    }

    @Override
    public void mipush(String request) {
      android.content.Context context = RuntimeEnvironment.getApplication();
      // The first word becomes message_type and everything after the first run of whitespace
      // becomes message.
      String[] words = request.split("\\s+", 2);
      // setPackage keeps the broadcast to the app's own receivers.
      context.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(context.getPackageName())
          .putExtra("message_type", words[0]).putExtra("message", words[1]));
    }

    @Override
    public String state() throws Exception {
      // No device at the server, or no vendor submit, is shown as server.manu=null.
      PushServer.Device device = PushStandIn.get().server.devices.get(PushConfig2.xwRegId);
      JsonObject manu = device != null ? device.manuInfo : null;
      return "channel=" + IPushClient.getCurrentChannel() + " channelRegId=" + IPushClient.getChannelRegId(RuntimeEnvironment.getApplication())
          + " server.manu=" + (manu != null ? manu.get("channel").getAsString() + ":" + manu.get("manuRegId").getAsString() : null)
          + " server.clicks=" + PushStandIn.get().server.clicks;
    }

    @Override
    public View window() {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // A showing dialog takes priority over the activity's window.
      return (dialog != null && dialog.isShowing() ? dialog.getWindow() : started.getWindow()).getDecorView();
    }
  };

  /**
   * How many of the posted notifications idle() has already printed; launch() resets it.
   */
  private static int notificationsShown;

  /** Lets the app run; prints each notification it posted meanwhile. */
  private static void idle(long millis) {
    long end = System.currentTimeMillis() + millis;
    do {
      // The main looper advances in slices of at most 20 ms. The 20 ms wall-clock sleep lets
      // threads outside the looper make progress. idle(50), for example, takes about three passes.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(20, millis)));
      // idle(0) runs exactly one pass: it runs due tasks without advancing the clock or sleeping.
      if (millis > 0) {
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          // Restoring the interrupt flag ends nothing at once, but callers can still see the
          // interrupt.
          Thread.currentThread().interrupt();
        }
      }
    } while (System.currentTimeMillis() < end);
    java.util.List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication()
        .getSystemService(NotificationManager.class)).getAllNotifications();
    // Prints only notifications posted since the last call, using the index saved below.
    for (int i = notificationsShown; i < posted.size(); i++) {
      System.out.println("notification " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TITLE)
          + ": " + posted.get(i).extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    notificationsShown = posted.size();
  }

  /** Launches the activities the app has started, as the system would. */
  public static void launchStarted() throws Exception {
    android.content.Context context = RuntimeEnvironment.getApplication();
    // The queue is drained, and each activity started by an activity just launched is handled in
    // the same loop.
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
      // An implicit intent is resolved through the package manager, and one that resolves to
      // nothing is skipped.
      ComponentName component = next.getComponent() != null ? next.getComponent() : next.resolveActivity(context.getPackageManager());
      if (component == null) {
        continue;
      }
      Class<?> type = Class.forName(component.getClassName());
      ActivityController<? extends Activity> running = RUNNING.get(type);
      // A live, unfinished activity of that class gets the intent as a new intent, like a
      // single-top launch; otherwise a new one is built and replaces the old entry.
      if (running != null && !running.get().isFinishing()) {
        running.newIntent(next);
      } else {
        RUNNING.put(type, Robolectric.buildActivity(type.asSubclass(Activity.class), next).setup());
      }
      // Runs the new activity's posted startup work before the next intent is handled.
      idle(0);
    }
  }

  /** Installs the app as a signed package and launches its start activity. */
  public static FlutterActivity launch() throws Exception {
    RUNNING.clear();
    notificationsShown = 0;
    android.content.Context context = RuntimeEnvironment.getApplication();
    // The mutable package info lets the signatures be set on the installed package, so the app
    // sees itself as signed.
    PackageInfo info = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName());
    info.signatures = new Signature[] {new Signature(DEBUG_CERTIFICATE)};
    @SuppressWarnings("unchecked")
    Class<? extends Activity> start = (Class<? extends Activity>) Class.forName(
        System.getProperty("activity", "com.melrefen.app.MainActivity"));
    Intent intent = new Intent(Intent.ACTION_MAIN).setClass(context, start);
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(start, intent).setup();
    RUNNING.put(start, controller);
    started = controller.get();
    return (FlutterActivity) started;
  }

  @Test
  public void run() throws Exception {
    if (System.getProperty("manufacturer") != null) {
      // The manufacturer must be set before launch() so the app reads the chosen brand at startup.
      ShadowBuild.setManufacturer(System.getProperty("manufacturer"));
    }
    FlutterActivity activity = launch();
    String script = new String(Files.readAllBytes(Paths.get(System.getProperty("script", "examples/start.txt"))));
    // Any occurrence of push in the script starts the push service before the driver runs, so the
    // push.bridge property is already set.
    if (script.contains("push")) {
      PushStandIn.get();
    }
    new ScriptDriver(activity.getFlutterEngine(), HOST).run(new StringReader(script));
  }
}
