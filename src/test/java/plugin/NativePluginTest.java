/*
 * Checks, under Robolectric, how NativePlugin answers the share channel. Before each test, attach
 * puts the plugin on a new FlutterEngine and collects every line the Dart executor prints. share
 * sends a "share" call and requires the newest printed line to be a success reply with a null
 * result. It then takes the chooser activity the app started and returns the intent wrapped inside
 * it. The tests check text, one file and several files sent as content URIs, and the
 * notImplemented reply for any other method.
 */
package plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
  private Application app;
  private DartExecutor dart;
  /**
   * Every line the Dart side prints, in order. Replies appear here as "reply <channel> <method>
   * ..." lines, and share and the last test read them from this list.
   */
  private final List<String> lines = new ArrayList<>();

  @Before
  public void attach() {
    app = RuntimeEnvironment.getApplication();
    FlutterEngine engine = new FlutterEngine(app);
    engine.getPlugins().add(new NativePlugin());
    dart = engine.getDartExecutor();
    dart.setPrinter(lines::add);
  }

  private Intent share(Map<String, Object> args) {
    dart.call(NativePlugin.SHARE_CHANNEL, "share", args);
    // The reply must already be the newest line when call returns, so an error or notImplemented
    // reply fails here before any chooser is looked at.
    assertEquals("reply " + NativePlugin.SHARE_CHANNEL + " share success null", lines.get(lines.size() - 1));
    // getNextStartedActivity takes the intent out of Robolectric's queue of started activities, so
    // each share sees only the chooser its own call started.
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    // Intent.createChooser puts the real send intent in EXTRA_INTENT, and the assertions run on
    // that intent rather than on the chooser.
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
  }

  @Test
  public void sharesTextInAChooser() {
    Map<String, Object> args = new HashMap<>();
    args.put("list", Arrays.asList("hello"));
    args.put("type", "text");
    args.put("sharePanelTitle", "Share");
    Intent send = share(args);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    assertEquals("text/plain", send.getType());
  }

  @Test
  public void sharesFilesAsContentUrisThatTheProviderServes() throws Exception {
    File a = new File(app.getFilesDir(), "a.txt");
    try (FileWriter w = new FileWriter(a)) {
      w.write("file a");
    }
    // b.png is never written. With two paths, the test checks only that two URIs come back and
    // that the second has a path, not that it can be read.
    File b = new File(app.getFilesDir(), "b.png");
    Map<String, Object> args = new HashMap<>();
    args.put("list", Arrays.asList(a.getPath()));
    args.put("type", "file");
    Intent one = share(args);
    assertEquals(Intent.ACTION_SEND, one.getAction());
    Uri uri = one.getParcelableExtra(Intent.EXTRA_STREAM);
    // The file must come back as a content URI of this provider authority, not as a file path, and
    // the receiver needs the read grant flag to open it.
    assertEquals("com.melrefen.app.shareextend.fileprovider", uri.getAuthority());
    assertTrue((one.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    // Reading the URI back through the content resolver shows that it maps to a.txt and that the
    // provider serves the file's bytes.
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertEquals("file a", new String(in.readAllBytes()));
    }

    args.put("list", Arrays.asList(a.getPath(), b.getPath()));
    args.put("type", "image");
    Intent many = share(args);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, many.getAction());
    assertEquals("image/*", many.getType());
    ArrayList<Uri> uris = many.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, uris.size());
    assertNotNull(uris.get(1).getPath());
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    dart.call(NativePlugin.SHARE_CHANNEL, "open", null);
    // index 0 works because each test gets a new instance with an empty list and a new engine, so
    // this reply is the first line printed.
    assertEquals("reply " + NativePlugin.SHARE_CHANNEL + " open notImplemented", lines.get(0));
  }
}
