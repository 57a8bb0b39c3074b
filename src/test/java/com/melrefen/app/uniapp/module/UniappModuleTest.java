/*
 * Calls the UniAppPlugin Weex module as a mini-program would, either asynchronously with a
 * callback or synchronously from a separate thread. Dart's answers are set in advance on the
 * DartExecutor, and the calls it printed are read back. Login and back go to their own Dart
 * methods, while plugins other than AuthPlugin and RouterPlugin are forwarded through
 * callH5Plugin. The tests check the result codes: 1 for login, 0 for success, -1 for a failed or
 * unsupported action and -2 for an unknown action.
 */
package com.melrefen.app.uniapp.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.taobao.weex.WXSDKEngine;
import host.AppHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniappModuleTest {
  /**
   * Lines printed by the Dart side and, in one test, by the Weex logger; each test's Dart calls
   * appear in order from index 0.
   */
  private final List<String> lines = new ArrayList<>();
  private DartExecutor dart;

  @Before
  public void launch() throws Exception {
    // Each test launches afresh, so lines and Dart answers start empty.
    dart = AppHost.launch().getFlutterEngine().getDartExecutor();
    dart.setPrinter(lines::add);
  }

  /** A mini-program's call of the UniAppPlugin module; the callback's {code, data}. */
  private Map<?, ?> invoke(String plugin, String invoke, String params) throws Exception {
    // The callback must have fired exactly once within the 200 ms idle; its argument is the {code,
    // data} map.
    List<Object> results = new ArrayList<>();
    WXSDKEngine.callModuleMethod("UniAppPlugin", "invokeAsync",
        "{\"plugin\":\"" + plugin + "\",\"invoke\":\"" + invoke + "\",\"params\":" + params + "}", results::add);
    AppHost.HOST.idle(200);
    assertEquals(1, results.size());
    return (Map<?, ?>) results.get(0);
  }

  /** The same call made synchronously; the runtime makes it on its JS thread while the app runs on. */
  private Object invokeSync(String plugin, String invoke, String params) throws Exception {
    // The synchronous call blocks until Dart answers, so it runs on its own thread. The main
    // thread keeps idling the app for up to 50 × 20 ms so the answer can be delivered.
    FutureTask<Object> call = new FutureTask<>(() -> WXSDKEngine.callModuleMethod("UniAppPlugin", "invoke",
        "{\"plugin\":\"" + plugin + "\",\"invoke\":\"" + invoke + "\",\"params\":" + params + "}", null));
    Thread js = new Thread(call);
    // A daemon thread, so a call that never returns cannot keep the JVM running.
    js.setDaemon(true);
    js.start();
    for (int i = 0; i < 50 && !call.isDone(); i++) {
      AppHost.HOST.idle(20);
    }
    return call.get(1, TimeUnit.SECONDS);
  }

  private static JsonObject reply(Map<?, ?> result) {
    // The module returns its reply as a JSON string under data.
    return JsonParser.parseString((String) result.get("data")).getAsJsonObject();
  }

  private static final String COMMON = "{\"common\":{\"instanceId\":\"x1\"}}";

  @Test
  public void loginBackAndOtherPluginsGoThroughDart() throws Exception {
    dart.answer("login", new DartExecutor.Answer("token-7", null, null));
    Map<?, ?> login = invoke("AuthPlugin", "toLogin", COMMON);
    assertEquals(1, login.get("code"));
    assertEquals("token-7", reply(login).get("data").getAsString());
    // The login call passes the whole request, JSON-encoded as one string, to Dart's login method.
    assertEquals("dart-call plugins.flutter.io/melrefen_uniapp login "
        + io.flutter.driver.Json.encode("{\"plugin\":\"AuthPlugin\",\"invoke\":\"toLogin\",\"params\":" + COMMON + "}"), lines.get(0));

    dart.answer("goBackWithUniData", new DartExecutor.Answer(null, "E9", "no page"));
    Map<?, ?> back = invoke("RouterPlugin", "back", "{\"common\":{\"instanceId\":\"x1\"},\"to\":2}");
    assertEquals(0, back.get("code"));
    // Dart's error code and message are carried in the reply data, and the callback code is 0.
    assertEquals("E9 no page", reply(back).get("errorCode").getAsString() + " " + reply(back).get("errorMessage").getAsString());
    // Back forwards only params, not the plugin and invoke fields.
    assertEquals("dart-call plugins.flutter.io/melrefen_uniapp goBackWithUniData "
        + io.flutter.driver.Json.encode("{\"common\":{\"instanceId\":\"x1\"},\"to\":2}"), lines.get(1));

    dart.answer("callH5Plugin", new DartExecutor.Answer("{\"city\":\"Haikou\"}", null, null));
    Map<?, ?> other = invoke("LocationPlugin", "getCity", "{\"type\":\"gps\"}");
    assertEquals(0, other.get("code"));
    assertEquals("{\"city\":\"Haikou\"}", other.get("data"));
    // The 13 characters skipped are "callH5Plugin " itself, leaving the JSON-encoded argument.
    String call = lines.get(2).substring(lines.get(2).indexOf("callH5Plugin ") + 13);
    // It is parsed twice: once to unquote the string and once to read the forwarded object.
    JsonObject forwarded = JsonParser.parseString(JsonParser.parseString(call).getAsString()).getAsJsonObject();
    // actionParams wraps the original params in a one-element array.
    assertEquals("LocationPlugin getCity [{\"type\":\"gps\"}]", forwarded.get("plugin").getAsString() + " "
        + forwarded.get("action").getAsString() + " " + forwarded.get("actionParams"));
  }

  @Test
  public void failedLoginAndUnsupportedOrUnknownActionsReportTheirCodes() throws Exception {
    dart.answer("login", new DartExecutor.Answer(null, "LOGIN", "no account"));
    Map<?, ?> login = invoke("AuthPlugin", "toLogin", COMMON);
    // A failed login reports code -1 with success false. reloadApp also gives -1, while an unknown
    // action such as jump or toLogout gives -2.
    assertEquals(-1, login.get("code"));
    assertEquals(false, reply(login).get("success").getAsBoolean());
    assertEquals(-1, invoke("RouterPlugin", "reloadApp", COMMON).get("code"));
    Map<?, ?> unknown = invoke("RouterPlugin", "jump", COMMON);
    assertEquals(-2, unknown.get("code"));
    assertEquals("action not found!", reply(unknown).get("errorMessage").getAsString());
    assertEquals(-2, invoke("AuthPlugin", "toLogout", COMMON).get("code"));
  }

  @Test
  public void synchronousCallsReturnTheAnswer() throws Exception {
    dart.answer("login", new DartExecutor.Answer("token-8", null, null));
    Object login = invokeSync("AuthPlugin", "toLogin", COMMON);
    // A synchronous call returns the same reply string that an asynchronous call would pass to its
    // callback.
    assertEquals("token-8", JsonParser.parseString((String) login).getAsJsonObject().get("data").getAsString());
    dart.answer("callH5Plugin", new DartExecutor.Answer("{\"city\":\"Haikou\"}", null, null));
    assertEquals("{\"city\":\"Haikou\"}", invokeSync("LocationPlugin", "getCity", "{\"type\":\"gps\"}"));
    Object hide = invokeSync("RouterPlugin", "hideApp", COMMON);
    assertEquals(false, JsonParser.parseString((String) hide).getAsJsonObject().get("data").getAsBoolean());
  }

  @Test
  public void synchronousLoginFailsWithDartsError() throws Exception {
    // Routes the Weex engine's error log into lines, so the exception the synchronous call raised
    // can be read.
    WXSDKEngine.setLogger(lines::add);
    dart.answer("login", new DartExecutor.Answer(null, "LOGIN", "no account"));
    // A Dart error makes the synchronous login throw, so the call returns null and the error is
    // only logged.
    assertNull(invokeSync("AuthPlugin", "toLogin", COMMON));
    String error = lines.get(lines.size() - 1);
    assertEquals("js-error UniAppPlugin invoke RuntimeException", error.substring(0, error.indexOf(':')));
    // The logged exception message ends with the error JSON; parsing from its first brace reads
    // Dart's message.
    assertEquals("no account", JsonParser.parseString(error.substring(error.indexOf('{')))
        .getAsJsonObject().get("errorMessage").getAsString());
  }
}
