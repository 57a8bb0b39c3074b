/*
 * Drives the app's risk channel through the script driver and checks the replies the Dart executor
 * prints. run launches the app through AppHost on its first use in a test, collects the printed
 * lines and feeds the given steps as one script. replies then lets the app run until the wanted
 * number of success replies for a method has been printed, and decodes them with Json. The main
 * test walks the channel in order: the calls made before initialize, the risk tokens, the shared
 * captcha dialog and its one-time token, TD risk setup with its captcha and device info, and an
 * unknown method.
 */
package risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import host.AppHost;
import io.flutter.driver.Json;
import io.flutter.driver.ScriptDriver;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RiskPluginTest {
  private final List<String> lines = new ArrayList<>();

  /**
   * Null until the first run in a test. A new test instance starts with null again, so each test
   * launches the app once.
   */
  private FlutterEngine engine;

  private void run(String... steps) throws Exception {
    if (engine == null) {
      engine = AppHost.launch().getFlutterEngine();
      engine.getDartExecutor().setPrinter(lines::add);
    }
    // Each run feeds its steps as a separate script. Asynchronous replies may arrive after the
    // steps return, so the checks go through replies instead of reading lines right away.
    new ScriptDriver(engine, AppHost.HOST).run(new StringReader(String.join("\n", steps)));
  }

  /** The values of the replies to a method, in the order they came, once there are this many. */
  private List<Object> replies(String method, int count) throws Exception {
    List<Object> values = new ArrayList<>();
    // The loop runs at most 500 rounds. The first round lets pending work run without advancing
    // time, and each later round runs 20 ms, giving about 499 × 20 = 9980 ms of app time before
    // the count assertion fails.
    for (int i = 0; i < 500 && values.size() < count; i++) {
      AppHost.HOST.idle(i == 0 ? 0 : 20);
      // The list is rebuilt from all lines in every round. It therefore holds every reply to the
      // method so far, in print order, and callers pick entries by their total count.
      values.clear();
      for (String line : lines) {
        if (line.startsWith("reply risk " + method + " success ")) {
          values.add(Json.decode(line.substring(("reply risk " + method + " success ").length())));
        }
      }
    }
    assertEquals(count, values.size());
    return values;
  }

  /**
   * count is the total number of getRiskToken replies expected once this call has been answered,
   * including those from earlier calls. The newest one is returned.
   */
  private Object lastRiskToken(int count) throws Exception {
    run("call risk getRiskToken");
    return replies("getRiskToken", count).get(count - 1);
  }

  @Test
  public void riskChannelGivesTokensCaptchasAndDeviceInfo() throws Exception {
    run("call risk getRiskToken", "call risk showCaptchaDialog", "call risk showTDCaptchaDialog");
    // Before initialize, the token and both captcha methods answer null.
    assertNull(replies("getRiskToken", 1).get(0));
    assertNull(replies("showCaptchaDialog", 1).get(0));
    assertNull(replies("showTDCaptchaDialog", 1).get(0));

    // After initialize each reply is the token the call before it fetched: null first, then new ones.
    run("call risk initialize");
    assertEquals(true, replies("initialize", 1).get(0));
    // One getRiskToken reply was already printed before initialize, so the first call after it
    // makes the total 2.
    int count = 2;
    Object first = lastRiskToken(count);
    // Each round makes one more call and waits for one more reply, until a non-null token shows
    // up.
    while (first == null) {
      first = lastRiskToken(++count);
    }
    Object next = first;
    // Keeps calling until the token changes, which shows that tokens are fetched again rather than
    // cached.
    while (next.equals(first)) {
      next = lastRiskToken(++count);
    }
    // A token is "dx" followed by exactly 32 lowercase hex digits.
    assertTrue(((String) first).matches("dx[0-9a-f]{32}") && ((String) next).matches("dx[0-9a-f]{32}"));

    // Two callers at once: one dialog, both get its token, which getCaptchaToken gives once.
    run("call risk showCaptchaDialog", "call risk showCaptchaDialog", "click Verify");
    // Index 0 is the null answer from before initialize. Indexes 1 and 2 are the two callers that
    // waited on the same dialog.
    List<Object> captchas = replies("showCaptchaDialog", 3);
    assertNotNull(captchas.get(1));
    assertEquals(captchas.get(1), captchas.get(2));
    // The first getCaptchaToken takes the token and the second gets null. A new dialog dismissed
    // with back answers null, and a later getCaptchaToken also gives null: the list [token, null,
    // null].
    run("call risk getCaptchaToken", "call risk getCaptchaToken", "call risk showCaptchaDialog", "back");
    assertNull(replies("showCaptchaDialog", 4).get(3));
    run("call risk getCaptchaToken");
    assertEquals(Arrays.asList(captchas.get(1), null, null), replies("getCaptchaToken", 3));

    run("call risk initializeTDRisk {\"partnerCode\":\"p1\",\"appKey\":\"k1\",\"country\":\"cn\"}",
        "call risk showTDCaptchaDialog {\"appKey\":\"k2\"}", "click Confirm", "call risk getTDDeviceInfo");
    assertEquals(true, replies("initializeTDRisk", 1).get(0));
    // Index 1, because index 0 is the null answer from before initialize. The result keeps
    // partnerCode from initializeTDRisk and takes appKey from the dialog call.
    JSONObject result = new JSONObject((String) replies("showTDCaptchaDialog", 2).get(1));
    assertEquals("p1", result.getString("partnerCode"));
    assertEquals("k2", result.getString("appKey"));
    // The device info is Base64 text of a JSON object. It carries the values given to
    // initializeTDRisk and the app's package name.
    JSONObject device = new JSONObject(new String(Base64.decode((String) replies("getTDDeviceInfo", 1).get(0), Base64.DEFAULT)));
    assertEquals("p1", device.getString("partnerCode"));
    assertEquals("k1", device.getString("appKey"));
    assertEquals("cn", device.getString("country"));
    assertEquals(RuntimeEnvironment.getApplication().getPackageName(), device.getString("package"));
    run("call risk getSomething");
    // This holds only if nothing is printed after the notImplemented reply.
    assertEquals("reply risk getSomething notImplemented", lines.get(lines.size() - 1));
  }

  @Test
  public void initializeTDRiskWithoutPartnerCodeAnswersFalse() throws Exception {
    // Both a map without partnerCode and a bare string instead of a map must answer false.
    run("call risk initializeTDRisk {\"appKey\":\"k1\"}", "call risk initializeTDRisk \"p1\"");
    assertEquals(Arrays.asList(false, false), replies("initializeTDRisk", 2));
  }
}
