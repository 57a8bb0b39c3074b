/*
 * Drives the melrefen_uniapp channel through the app's engine and through the module side of
 * WXSDKEngine. Covers SDK start-up, bundled package info, opening a page and routing its instance,
 * the H5 fallback, argument errors, main-thread replies and installing a package from the resource
 * folder. Results are compared as the printer's lines, so Dart-side calls and their order are
 * checked along with each reply.
 */
package app.uniapp;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import com.google.gson.JsonParser;
import com.taobao.weex.WXSDKEngine;
import host.AppHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import storage.PathUtils;

@RunWith(RobolectricTestRunner.class)
public class MelrefenUniappPluginTest {
  static final String CHANNEL = "plugins.flutter.io/melrefen_uniapp";
  private final List<String> lines = new ArrayList<>();
  private DartExecutor dart;

  @Before
  public void launch() throws Exception {
    dart = AppHost.launch().getFlutterEngine().getDartExecutor();
    dart.setPrinter(lines::add);
  }

  /** Dart's call and what came back: the Dart-side calls it made, then its reply. */
  private String call(String method, Object args) {
    int from = lines.size();
    dart.call(CHANNEL, method, args);
    // Idles until a new last line starts with reply, at most 250 rounds, then idles longer so that
    // lines printed after the reply are caught too; returns everything printed since this call,
    // one line each.
    for (int i = 0; i < 250 && (lines.size() == from || !lines.get(lines.size() - 1).startsWith("reply")); i++) {
      AppHost.HOST.idle(20);
    }
    AppHost.HOST.idle(300);
    return String.join("\n", lines.subList(from, lines.size()));
  }

  private static String open(String appId, String instanceId) {
    return "{\"appId\":\"" + appId + "\",\"path\":\"pages/index\",\"params\":{\"common\":{\"instanceId\":\"" + instanceId + "\"}}}";
  }

  /** RouterPlugin's answer through the UniAppPlugin module: code and the reply's data. */
  private static String route(String invoke, String instanceId) throws Exception {
    List<Object> results = new ArrayList<>();
    // invokeAsync takes plugin, method and params as one JSON string and answers a map through the
    // callback once the host idles.
    WXSDKEngine.callModuleMethod("UniAppPlugin", "invokeAsync", "{\"plugin\":\"RouterPlugin\",\"invoke\":\"" + invoke
        + "\",\"params\":{\"common\":{\"instanceId\":\"" + instanceId + "\"}}}", results::add);
    AppHost.HOST.idle(200);
    Map<?, ?> result = (Map<?, ?>) results.get(0);
    // The map's data is itself JSON whose data field is the answer, so code 0 with {"data":true}
    // prints "0 true".
    return result.get("code") + " " + JsonParser.parseString((String) result.get("data")).getAsJsonObject().get("data");
  }

  @Test
  public void installsTheBundledPackageOpensItAndRoutesItsInstance() throws Exception {
    assertEquals("reply " + CHANNEL + " initUnisdk success true", call("initUnisdk", null));
    assertEquals("reply " + CHANNEL + " initUnisdk success false", call("initUnisdk", null));
    assertEquals("reply " + CHANNEL + " getBundleUniPackageInfo success "
        + "\"{\\\"appId\\\":\\\"__UNI__APP_ID\\\",\\\"releaseVersion\\\":\\\"1.0.1\\\",\\\"appVersion\\\":\\\"1.0.0\\\"}\"",
        call("getBundleUniPackageInfo", "{\"appId\":\"__UNI__APP_ID\"}"));
    assertEquals("reply " + CHANNEL + " openUniPage success true", call("openUniPage", open("__UNI__APP_ID", "i1")));
    assertEquals("0 true", route("hideApp", "i1"));
    assertEquals("0 true", route("showApp", "i1"));
    assertEquals("0 true", route("closeApp", "i1"));
    // After closeApp the instance is gone, so hiding it again answers false.
    assertEquals("0 false", route("hideApp", "i1"));
  }

  @Test
  public void unknownAppsFallBackToH5AndBadArgumentsAreRefused() {
    String args = open("__UNI__NONE", "n1");
    // An app with no package makes the plugin call showUniH5Page back on Dart with the same
    // arguments before it replies false.
    assertEquals("dart-call " + CHANNEL + " showUniH5Page " + io.flutter.driver.Json.encode(args)
        + "\nreply " + CHANNEL + " openUniPage success false", call("openUniPage", args));
    String invalid = "reply " + CHANNEL + " openUniPage error INVALID_ARGUMENTS Invalid arguments for openUniPage";
    // Missing path and params, text that is not JSON and a non-string argument all get the same
    // INVALID_ARGUMENTS error.
    assertEquals(invalid, call("openUniPage", "{\"appId\":\"__UNI__NONE\"}"));
    assertEquals(invalid, call("openUniPage", "{not json"));
    assertEquals(invalid, call("openUniPage", 7));
    assertEquals("reply " + CHANNEL + " getBundleUniPackageInfo success \"\"",
        call("getBundleUniPackageInfo", "{\"appId\":\"__UNI__NONE\"}"));
  }

  @Test
  public void bundleInfoIsAnsweredOnTheMainThread() {
    // Lines printed off the main looper get a marker, so an answer sent from another thread fails
    // the comparison.
    dart.setPrinter(line -> lines.add(Looper.myLooper() == Looper.getMainLooper() ? line : line + " off-main"));
    String none = "reply " + CHANNEL + " getBundleUniPackageInfo success \"\"";
    assertEquals(none, call("getBundleUniPackageInfo", "{\"appId\":\"__UNI__NONE\"}"));
    assertEquals(none, call("getBundleUniPackageInfo", 7));
  }

  @Test
  public void updateReleasesAPackageFromTheResourceFolder() throws Exception {
    String args = open("__UNI__MORE", "m1");
    // Only the last line is compared, since the H5 fallback call is printed before the reply.
    assertEquals("reply " + CHANNEL + " openUniPage success false", lastLine(call("openUniPage", args)));
    File wgt = new File(PathUtils.INSTANCE.getResourcePath(RuntimeEnvironment.getApplication()), "more.wgt");
    // The resource folder may not exist yet and must be made for the copy; Files.copy also fails
    // if more.wgt is already there.
    wgt.getParentFile().mkdirs();
    Files.copy(new File("examples/__UNI__MORE@1.0.0.0.100.wgt").toPath(), wgt.toPath());
    assertEquals("reply " + CHANNEL + " updateUniappResource success \"\"",
        call("updateUniappResource", "{\"appId\":\"__UNI__MORE\",\"fileName\":\"more.wgt\"}"));
    assertEquals("reply " + CHANNEL + " openUniPage success true", call("openUniPage", args));
  }

  private static String lastLine(String text) {
    // With no newline lastIndexOf gives -1, so the whole text is returned.
    return text.substring(text.lastIndexOf('\n') + 1);
  }
}
