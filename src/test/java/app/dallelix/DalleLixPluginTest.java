/*
 * Checks through the app's engine that getAppDalleLix on app_sign_salt answers with the upper-case
 * hex MD5 of the debug signing certificate and stores it in SaltHolder, that getSalt is not
 * handled there, and that Md5Utils.toHex pads each byte.
 */
package app.dallelix;

import static org.junit.Assert.assertEquals;

import android.content.pm.Signature;
import host.AppHost;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DalleLixPluginTest {

  @Test
  public void saltIsTheUpperCaseMd5OfTheSigningCertificate() throws Exception {
    // Emptied first so that the later equality proves this call stored the salt.
    SaltHolder.salt = "";
    DartExecutor dart = AppHost.launch().getFlutterEngine().getDartExecutor();
    List<String> lines = new ArrayList<>();
    dart.setPrinter(lines::add);

    dart.call("app_sign_salt", "getAppDalleLix", null);
    dart.call("app_sign_salt", "getSalt", null);

    byte[] digest = MessageDigest.getInstance("MD5")
        .digest(new Signature(AppHost.DEBUG_CERTIFICATE).toByteArray());
    StringBuilder hex = new StringBuilder();
    for (byte b : digest) {
      hex.append(String.format("%02X", b));
    }
    assertEquals("reply app_sign_salt getAppDalleLix success \"" + hex + "\"", lines.get(0));
    assertEquals(hex.toString(), SaltHolder.INSTANCE.getSalt());
    assertEquals("reply app_sign_salt getSalt notImplemented", lines.get(1));
  }

  @Test
  public void hexKeepsLeadingZerosOfEachByte() {
    // Each byte gives two digits: 0 gives 00, 0x0f gives 0F, and the negative (byte) 0xf0 gives
    // F0.
    assertEquals("000FF0", new Md5Utils().toHex(new byte[] {0, 0x0f, (byte) 0xf0}));
  }
}
