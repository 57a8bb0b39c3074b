/*
 * Registers the app through the push bridge on devices of several brands and checks which vendor
 * SDK is asked and what reg id reaches the push server. It also checks that a Xiaomi pass-through
 * message reaches Dart and shows a notification, and that a click is reported. A third test checks
 * that failed registrations from the Xiaomi, vivo and OPPO SDKs all reach the processor's listener
 * as code -200. register() clears the push singletons first, so each call behaves like a newly
 * started process.
 */
package com.ixrenix.ipush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import app.push.PushManager;
import com.google.gson.JsonObject;
import com.heytap.msp.push.HeytapPushManager;
import com.ixrenix.ipush.core.IPushClient;
import com.ixrenix.ipush.core.IPushEventListener;
import com.ixrenix.ipush.core.IPushManuHandler;
import com.ixrenix.ipush.core.IPushProcessor;
import com.ixrenix.ipush.core.utils.DeviceUtil;
import com.ixrenix.ipush.core.v4.PushConfig2;
import com.ixrenix.ipush.oppo.IPushOppoService;
import com.ixrenix.ipush.vivo.IPushVivoRegistrar;
import com.vivo.push.PushClient;
import com.vivo.push.listener.IPushQueryActionListener;
import com.xiaomi.mipush.sdk.MiPushClient;
import host.AppHost;
import host.PushStandIn;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Vendor push channels: registration per brand, Xiaomi messages, vendor failures. */
@RunWith(RobolectricTestRunner.class)
public class VendorChannelTest {
  /**
   * Every line the Dart side prints, in order; the Xiaomi test searches it for the event sent to
   * Dart.
   */
  private final List<String> lines = new ArrayList<>();
  /**
   * The channel read at class load, restored after each test because register() overwrites it.
   */
  private final String brandChannel = PushConfig2.pushChannel;
  private DartExecutor dart;

  @After
  public void restoreBrand() {
    PushConfig2.pushChannel = brandChannel;
  }

  /** Starts the app on a device of this brand; returns the vendor submit the push server got. */
  private JsonObject register(String brand) throws Exception {
    ShadowBuild.setManufacturer(brand);
    // A new process reads the brand afresh and has no vendor channel yet.
    PushConfig2.pushChannel = DeviceUtil.INSTANCE.getManufacturer();
    // Clearing these singletons makes the next configuration pick a registrar for the new brand
    // instead of reusing the last one.
    IPushManuHandler.getInstance().currentRegistrar = null;
    IPushManuHandler.getInstance().manuProcessor = null;
    PushManager.instance = null;
    PushStandIn push = PushStandIn.get();
    dart = AppHost.launch().getFlutterEngine().getDartExecutor();
    dart.setPrinter(lines::add);
    // Listening before configuration ensures no event sent during registration is lost.
    dart.listen("push_notification_events", null);
    Map<String, Object> data = new HashMap<>();
    data.put("appId", PushStandIn.APP_ID);
    data.put("appKey", PushStandIn.APP_KEY);
    data.put("appSecret", "s");
    data.put("bridgeAddress", push.bridge);
    Map<String, Object> config = new HashMap<>();
    config.put("type", "configInfo");
    config.put("data", data);
    // Sends the app's id, key, secret and bridge address the same way Dart does, which starts xw
    // registration and then the vendor channel.
    dart.call("push_notification", "sendDataToNative", config);
    // Waits for the channel's id at the server (up to 3 s: a brand with no vendor channel gets none).
    for (int i = 0; i < 60 && (PushConfig2.xwRegId == null || !push.server.devices.containsKey(PushConfig2.xwRegId)
        || IPushClient.getChannelRegId(RuntimeEnvironment.getApplication()) == null
        || !IPushClient.getChannelRegId(RuntimeEnvironment.getApplication())
            .equals(manuRegId(push.server.devices.get(PushConfig2.xwRegId).manuInfo))); i++) {
      // The loop ends once the device is known to the server and the server's manuRegId equals the
      // client's channel reg id, or after 60 × 50 ms.
      AppHost.HOST.idle(50);
    }
    // Null when the server holds no vendor submit for the device, as for a brand without a
    // registrar.
    return push.server.devices.get(PushConfig2.xwRegId).manuInfo;
  }

  private static String manuRegId(JsonObject submit) {
    // Null-safe so a brand that submitted nothing compares as null.
    return submit != null ? submit.get("manuRegId").getAsString() : null;
  }

  private String vivoRegId(Application app) {
    // The listener writes into the array. If getRegId does not call it before returning, the
    // result is null.
    String[] id = new String[1];
    PushClient.getInstance(app).getRegId(new IPushQueryActionListener() {
      @Override
      public void onSuccess(String regId) {
        id[0] = regId;
      }

      @Override
      public void onFail(Integer errorCode) {
      }
    });
    return id[0];
  }

  @Test
  public void eachVendorBrandSubmitsItsRegIdAndOthersTryNone() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // HUAWEI is a supported channel with no registrar here: no vendor SDK is asked.
    assertNull(register("HUAWEI"));
    assertNull(IPushClient.getChannelRegId(app));
    assertNull(MiPushClient.getRegId(app));

    // Pairs the manufacturer string put into Build with the channel name the client reports and
    // submits.
    String[][] brands = {{"Xiaomi", "XIAOMI"}, {"vivo", "VIVO"}, {"OPPO", "OPPO"}};
    for (String[] brand : brands) {
      JsonObject submitted = register(brand[0]);
      assertEquals(brand[1], IPushClient.getCurrentChannel());
      // Each brand's id is read from its own SDK, so the assertions check that this vendor, and
      // not another, registered.
      String vendorId = brand[1].equals("XIAOMI") ? MiPushClient.getRegId(app)
          : brand[1].equals("VIVO") ? vivoRegId(app) : HeytapPushManager.getRegisterID();
      assertNotNull(brand[0], vendorId);
      assertEquals(brand[1], submitted.get("channel").getAsString());
      assertEquals(vendorId, manuRegId(submitted));
      assertEquals(vendorId, IPushClient.getChannelRegId(app));
    }
  }

  @Test
  public void xiaomiPassThroughReachesDartAndItsClickIsReported() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    register("Xiaomi");
    // The broadcast's first word is the message type and the rest is the message JSON.
    AppHost.HOST.mipush("pass_through {\"title\":\"Trip reminder\",\"content\":\"Check-in at 8\",\"extra\":{\"msgid\":\"mi-1\",\"trip\":\"7\"}}");
    AppHost.HOST.idle(500);
    JSONObject event = null;
    for (String line : lines) {
      // Only event lines whose payload starts with pushType are considered. The last matching line
      // wins.
      if (line.startsWith("event push_notification_events \"{\\\"pushType\\\"")) {
        // The text after the second space is a JSON string literal. Wrapping it as the value of
        // "e" lets JSONObject unquote it, and the unquoted text is then parsed as the event.
        event = new JSONObject(new JSONObject("{\"e\":" + line.substring(line.indexOf(' ', 6) + 1) + "}").getString("e"));
      }
    }
    assertNotNull(lines.toString(), event);
    assertEquals("mi-1", event.getString("msgId"));
    assertEquals("Check-in at 8", event.getString("content"));
    assertEquals("7", event.getJSONObject("extra").getString("trip"));
    List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals("Trip reminder", posted.get(posted.size() - 1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

    AppHost.HOST.mipush("clicked {\"title\":\"Gate change\",\"extra\":{\"msgid\":\"mi-2\"},\"notified\":true}");
    // Waits at most 40 × 50 ms for the click to be reported to the server.
    for (int i = 0; i < 40 && !PushStandIn.get().server.clicks.contains("mi-2"); i++) {
      AppHost.HOST.idle(50);
    }
    assertTrue(PushStandIn.get().server.clicks.contains("mi-2"));
  }

  @Test
  public void vendorFailuresReachTheListenerAsChannelErrors() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    List<String> failures = new ArrayList<>();
    IPushProcessor processor = new IPushProcessor();
    processor.setListener(new IPushEventListener() {
      @Override
      public void onReceiveXwId(String xwId) {
      }

      @Override
      public void failedHandler(int code, Exception e) {
        failures.add(code + ":" + e.getMessage());
      }
    });
    // Installed as the handler's processor so that vendor SDK callbacks in this test report to the
    // listener above.
    IPushManuHandler.getInstance().manuProcessor = processor;

    // Xiaomi answers an empty app id or key with a failed register result.
    MiPushClient.registerPush(app, "", "");
    // The Xiaomi register result is delivered on the main looper, so it must run before the next
    // step.
    shadowOf(android.os.Looper.getMainLooper()).idle();
    // vivo push does not turn on off vivo devices.
    ShadowBuild.setManufacturer("Xiaomi");
    new IPushVivoRegistrar().register(app);
    // OPPO answers an empty key with a failed onRegister.
    HeytapPushManager.init(app, true);
    HeytapPushManager.register(app, "", "", new IPushOppoService());

    // The order is Xiaomi, vivo, OPPO. All use code -200; only vivo's message is the bare code.
    assertEquals(3, failures.size());
    assertTrue(failures.get(0), failures.get(0).matches("-200:[1-9]\\d* invalid app id or app key"));
    assertTrue(failures.get(1), failures.get(1).matches("-200:[1-9]\\d*"));
    assertTrue(failures.get(2), failures.get(2).matches("-200:-?[1-9]\\d* invalid app key or secret"));
    // No failed registration may leave a reg id behind.
    assertNull(processor.getRegId());
  }
}
