/*
 * Runs MainActivity's Flutter engine against the test's push server, speaking on the
 * push_notification channel and through the IPushClient SDK. Results are read from three places:
 * the lines the Dart side prints, the server's records, and Robolectric's shadows of notifications
 * and broadcasts. Before each test PushManager.instance is cleared and the app relaunched, and
 * IPushClient.release runs after it. Registration, delivery and answers finish asynchronously, so
 * checks poll with await instead of asserting straight after a call.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.IPushUserActionListener;
import com.ixrenix.ipush.core.custom.NotificationHelper;
import com.ixrenix.ipush.core.v4.PushConfig2;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.melrefen.app.MainActivity;
import com.melrefen.app.R;
import host.AppHost;
import host.PushStandIn;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import pushserver.PushServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, push configuration, alias binding, receiving and opening a push, the push SDK's
 * calls, sharing and the push side of the logger, through MainActivity's engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
  /**
   * The event channel's name also sets how many characters event() skips.
   */
  private static final String EVENTS = "push_notification_events";
  /**
   * The placeholders are msgId, title, msgType and the trip id put into activityUrlParams; e.g.
   * "a-r", "Alias", "news", 8 gives a news message titled Alias whose activityUrlParams is
   * /trip?id=8.
   */
  private static final String MSG = "{\"msgId\":\"%s\",\"title\":\"%s\",\"content\":\"c\",\"msgType\":\"%s\","
      + "\"msgBoxCatCode\":\"trip\",\"clickAction\":{\"type\":2,\"url\":\"com.melrefen.app.ipush.INNER_PAGE\"},"
      + "\"extra\":{\"activityUrlParams\":\"/trip?id=%s\"}}";
  private PushStandIn push;
  private Application app;
  private FlutterActivity activity;
  private DartExecutor dart;
  private final List<String> lines = new ArrayList<>();

  @Before
  public void launch() throws Exception {
    push = PushStandIn.get();
    // instance is static and outlives a test, so it is cleared before each launch.
    PushManager.instance = null;
    activity = AppHost.launch();
    app = RuntimeEnvironment.getApplication();
    dart = activity.getFlutterEngine().getDartExecutor();
    dart.setPrinter(lines::add);
    // Listening is what makes the app's later events show up as event lines in the printer.
    dart.listen(EVENTS, null);
  }

  @After
  public void release() {
    IPushClient.release(app);
  }

  private void await(BooleanSupplier condition) {
    // Gives the host up to 250 rounds of idle(20), stopping as soon as the condition holds; the
    // final assertion fails the test on timeout.
    for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
      AppHost.HOST.idle(20);
    }
    assertTrue(condition.getAsBoolean());
  }

  private void send(String type, Map<String, Object> data) {
    Map<String, Object> args = new HashMap<>();
    args.put("type", type);
    args.put("data", data);
    dart.call("push_notification", "sendDataToNative", args);
  }

  private String last() {
    return lines.get(lines.size() - 1);
  }

  /** The last event on the push event channel, as the JSON text the app sent. */
  private String event() {
    try {
      return event(last());
    } catch (org.json.JSONException e) {
      throw new AssertionError(e);
    }
  }

  private static String event(String line) throws org.json.JSONException {
    assertTrue(line, line.startsWith("event " + EVENTS + " \""));
    // The line is "event ", the channel name, a space and the payload encoded as JSON, so skipping
    // EVENTS.length() + 7 characters lands on the payload's opening quote; decode then yields the
    // app's JSON text.
    return (String) io.flutter.driver.Json.decode(line.substring(EVENTS.length() + 7));
  }

  /** configInfo with the local bridge; returns the reg id the client ends registered with. */
  private String configure(String bridge) {
    Map<String, Object> config = new HashMap<>();
    config.put("appId", PushStandIn.APP_ID);
    config.put("appKey", PushStandIn.APP_KEY);
    config.put("appSecret", "secret");
    config.put("bridgeAddress", bridge);
    // Reset so that the await below passes only once this configure has stored a reg id, not on
    // one left by an earlier call.
    PushManager.instance.xwId = null;
    send("configInfo", config);
    // The reply comes before registration finishes, which is why the reg id is awaited afterwards.
    assertEquals("reply push_notification sendDataToNative success {\"status\":\"success\"}", last());
    await(() -> PushManager.instance.xwId != null);
    return PushManager.instance.xwId;
  }

  private List<Notification> notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
  }

  @Test
  public void startsWithPluginsEngineCacheAndStatusBarColour() {
    assertTrue(activity instanceof MainActivity);
    FlutterEngine engine = activity.getFlutterEngine();
    assertTrue(engine.getPlugins().has(plugin.NativePlugin.class));
    assertTrue(engine.getPlugins().has(PushNotificationPlugin.class));
    assertTrue(engine.getPlugins().has(app.dallelix.DalleLixPlugin.class));
    assertEquals(engine, FlutterEngineCache.getInstance().get("melrefen"));
    assertEquals(app.getColor(R.color.transparent), activity.getWindow().getStatusBarColor());

    // share from MainActivity's engine
    Map<String, Object> args = new HashMap<>();
    args.put("list", Arrays.asList("hello"));
    args.put("type", "text");
    dart.call(plugin.NativePlugin.SHARE_CHANNEL, "share", args);
    // Robolectric records the chooser intent instead of starting it; the shared text sits in the
    // wrapped intent's EXTRA_TEXT.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    assertEquals("hello", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void configureRegistersAndARestartReusesTheCachedId() throws Exception {
    String regId = configure(push.bridge);
    await(() -> push.server.devices.get(regId).info != null);
    assertEquals(regId, push.server.devices.get(regId).info.get("xwRegId").getAsString());
    // A second configure must return the same reg id without adding a device on the server, so the
    // cached id is reused rather than registered again.
    int devices = push.server.devices.size();
    assertEquals(regId, configure(push.bridge));
    assertEquals(devices, push.server.devices.size());
    // the push tracer's records land in the log files
    await(() -> logs().contains(regId));
  }

  private String logs() {
    StringBuilder text = new StringBuilder();
    // The ipush folder under the app's files must exist when this runs, since listFiles returns
    // null for a missing folder.
    for (File log : new File(app.getFilesDir(), "ipush").listFiles()) {
      try {
        text.append(new String(Files.readAllBytes(log.toPath())));
      } catch (java.io.IOException e) {
        throw new AssertionError(e);
      }
    }
    return text.toString();
  }

  @Test
  public void aFailedConnectEndsSoTheNextConfigureConnects() throws Exception {
    int port;
    // Binds a free port and closes it at once, so the bridge address points at a port nothing
    // listens on and the connect fails.
    try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Map<String, Object> config = new HashMap<>();
    config.put("appId", "a");
    config.put("appKey", "k");
    config.put("appSecret", "s");
    config.put("bridgeAddress", "127.0.0.1:" + port);
    send("configInfo", config);
    // Waits for the failed attempt to end; the configure after it must then reach the working
    // bridge and store a reg id.
    await(() -> !PushConfig2.connecting);
    assertNull(PushManager.instance.xwId);
    assertNotNull(configure(push.bridge));
  }

  @Test
  public void errorAnswers() {
    // Each bad input maps to its own code: no arguments, config or alias data without their keys,
    // an unknown type, and any method other than sendDataToNative.
    dart.call("push_notification", "sendDataToNative", null);
    assertEquals("reply push_notification sendDataToNative error INVALID_ARGUMENT Data is null", last());
    send("configInfo", new HashMap<>());
    assertEquals("reply push_notification sendDataToNative error CONFIG_ERROR Failed to parse config data", last());
    send("bindAlias", new HashMap<>());
    assertEquals("reply push_notification sendDataToNative error BIND_ERROR Failed to bind alias", last());
    send("other", null);
    assertEquals("reply push_notification sendDataToNative error UNKNOWN_METHOD Unknown method type: other", last());
    dart.call("push_notification", "configure", null);
    assertEquals("reply push_notification configure notImplemented", last());
  }

  @Test
  public void bindAliasThenReceiveOnceAndOpenThroughTheInnerPage() throws Exception {
    String regId = configure(push.bridge);
    Map<String, Object> alias = new HashMap<>();
    // Prefixing the reg id keeps the alias unique to this registration.
    alias.put("alias", "t-" + regId);
    send("bindAlias", alias);
    assertEquals("reply push_notification sendDataToNative success {\"status\":\"success\"}", last());
    // The immediate reply only acknowledges the request; the bind outcome arrives later as its own
    // event.
    await(() -> last().startsWith("event ") && event().equals("{\"status\":\"success\",\"type\":\"bindAlias\"}"));
    assertTrue(push.server.aliases.get("t-" + regId).contains(regId));

    // messages to the reg id (twice, the repeat is dropped) and to the alias
    String direct = String.format(MSG, "d-" + regId, "Direct", "news", 7);
    push.server.sendToRegId(regId, direct);
    push.server.sendToRegId(regId, direct);
    String viaAlias = push.server.sendToAlias("t-" + regId, String.format(MSG, "a-" + regId, "Alias", "news", 8));
    // Waits for two notifications and for the server to record the alias message's arrival; titles
    // are compared as a set because posting order is not fixed.
    await(() -> notifications().size() == 2 && push.server.arrivals.contains(viaAlias));
    assertEquals(new java.util.HashSet<>(Arrays.asList("Direct", "Alias")), new java.util.HashSet<>(Arrays.asList(
        notifications().get(0).extras.getString(Notification.EXTRA_TITLE), notifications().get(1).extras.getString(Notification.EXTRA_TITLE))));
    assertTrue(push.server.arrivals.contains("d-" + regId));
    // Each shown message is also broadcast with msgType normalMsg, and the count of two shows the
    // repeat was not broadcast either.
    long delivered = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "normalMsg".equals(i.getStringExtra("msgType"))).count();
    assertEquals(2, delivered);

    // a tap opens MainActivity through IPushInnerPageActivity; the push reaches the event channel
    // and the click reaches the server
    int seen = lines.size();
    AppHost.HOST.tap("Alias");
    // The opened message reaches Dart with a lower-case msgid key, a null title and extra's
    // activityUrlParams, its slash escaped by the JSON encoder.
    assertTrue(event(lines.get(seen)).startsWith("{\"msgid\":\"a-" + regId + "\",\"title\":null,\"activityUrlParams\":\"\\/trip?id=8\",\"fromPushNotification\":true"));
    await(() -> push.server.clicks.contains("a-" + regId) && event().equals("{\"status\":\"success\",\"type\":\"clickEvent\"}"));

    // a server command is handed to the app as a command result and acknowledged
    String command = push.server.sendCommand(regId, "12", "refresh");
    await(() -> push.server.acks.contains(command));
    // The acknowledged command's result is the newest broadcast, carrying the command's payload as
    // extra.
    Intent result = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
    assertEquals("SERVER_COMMAND", result.getStringExtra("command"));
    assertEquals("refresh", result.getStringExtra("extra"));
  }

  /** The extra of the last command result recorded for command, or null. */
  private String recorded(String command) {
    String extra = null;
    for (Intent i : shadowOf(app).getBroadcastIntents()) {
      extra = command.equals(i.getStringExtra("command")) ? i.getStringExtra("extra") : extra;
    }
    return extra;
  }

  @Test
  public void eachNotificationOpensItsOwnMessage() {
    // Forty messages with distinct ids check that each notification's content intent keeps its own
    // extras instead of sharing one.
    for (int i = 0; i < 40; i++) {
      new NotificationHelper().onCustomMsgArrived(app, String.format(MSG, "n" + i, "N" + i, "news", i));
    }
    await(() -> notifications().size() == 40);
    for (Notification n : notifications()) {
      // Title Nk and msgid nk come from the same index, so swapping N for n gives the id the
      // notification must open.
      assertEquals(n.extras.getString(Notification.EXTRA_TITLE).replace('N', 'n'),
          shadowOf(n.contentIntent).getSavedIntent().getStringExtra("msgid"));
    }
  }

  @Test
  public void routeMessageAndAppEventsReachTheEventChannel() {
    Intent route = new Intent(app, MainActivity.class).putExtra("route", "/message").putExtra("fromNotification", true);
    ((MainActivity) activity).onNewIntent(route);
    // Besides the intent's extras, the route event carries tab trip_service, pushType 1 and
    // isCustomMessage.
    assertEquals("{\"route\":\"\\/message\",\"tab\":\"trip_service\",\"fromNotification\":true,"
        + "\"pushType\":1,\"isCustomMessage\":true}", event());
    Map<String, Object> data = new HashMap<>();
    data.put("k", "v");
    PushManager.instance.sendCustomMessage(data);
    // sendCustomMessage adds isCustomMessage to the map it sends.
    assertEquals("{\"k\":\"v\",\"isCustomMessage\":true}", event());
    ((MainActivity) activity).pushPlugin.sendEventToFlutter(data);
    // sendEventToFlutter sends the map unchanged and as a structured value, so the line holds it
    // unquoted instead of as a JSON string.
    assertEquals("event " + EVENTS + " {\"k\":\"v\"}", last());
  }

  @Test
  public void sdkCallsAnswerFromTheServer() throws Exception {
    String regId = configure(push.bridge);
    PushServer.Device device = push.server.devices.get(regId);
    IPushClient.scribeTopic("flights");
    // Subscribe and unsubscribe are both checked on the server's device record.
    await(() -> device.topics.contains("flights"));
    IPushClient.unsubscribeTopic("flights");
    await(() -> !device.topics.contains("flights"));

    List<String> answers = new ArrayList<>();
    IPushUserActionListener listener = new IPushUserActionListener() {
      @Override
      public void onSuccess(String data) {
        answers.add(data);
      }

      @Override
      public void failed(String msg) {
        answers.add("failed " + msg);
      }
    };
    IPushClient.subMsgType(app, "promo", false, listener);
    await(() -> answers.size() == 1);
    assertEquals("[\"promo\"]", answers.get(0));
    push.server.sendToRegId(regId, String.format(MSG, "p-" + regId, "Promo", "promo", 1));
    String trip = push.server.sendToRegId(regId, String.format(MSG, "t-" + regId, "Trip", "trip", 2));
    await(() -> push.server.arrivals.contains(trip));
    // The trip message, sent after the promo one, has arrived while the promo one has not, so the
    // type that was turned off is held back.
    assertFalse(push.server.arrivals.contains("p-" + regId));
    IPushClient.requestHistoryMsg(app, "trip", listener);
    await(() -> answers.size() == 2);
    // History for trip comes back as a JSON list with the trip message first.
    assertTrue(answers.get(1), answers.get(1).startsWith("[{\"msgId\":\"t-" + regId + "\""));
    IPushClient.requestBoxStruct(app, listener);
    await(() -> answers.size() == 3);
    assertEquals("{\"trip\":1}", answers.get(2));
    // requests without a listener after ones with it are recorded as states, not given to it
    PushConfig2.dispatch(5, app, java.util.Collections.singletonMap("msgBoxCatCode", "trip"));
    await(() -> String.valueOf(recorded("HISTORY_MESSAGE")).startsWith("[{\"msgId\":\"t-" + regId + "\""));
    PushConfig2.dispatch(7, app, null);
    await(() -> "{\"trip\":1}".equals(recorded("BOX_STRUCT")));
    // The listener still holds three answers, so the two dispatched requests reached only the
    // recorded broadcasts.
    assertEquals(3, answers.size());

    IPushClient.bindAlias(app, "u-" + regId);
    await(() -> push.server.aliases.containsKey("u-" + regId));
    IPushClient.unbindAlias(app, "u-" + regId);
    await(() -> push.server.aliases.get("u-" + regId).isEmpty());
    IPushClient.reportClickEvent(app, new Intent().putExtra("msgid", trip));
    await(() -> push.server.clicks.contains(trip));
    assertEquals("XIAOMI", IPushClient.getCurrentChannel());
    assertEquals(MiPushClient.getRegId(app), IPushClient.getChannelRegId(app));

    // released, a click is kept and sent once the client registers again
    IPushClient.release(app);
    IPushClient.reportClickEvent(app, "late-" + regId);
    assertEquals(regId, configure(push.bridge));
    await(() -> push.server.clicks.contains("late-" + regId));

    // resetSDK drops the saved ids: the next start fetches the id and submits the device again
    device.info = null;
    IPushClient.resetSDK(app);
    assertEquals(regId, configure(push.bridge));
    await(() -> device.info != null);
  }
}
