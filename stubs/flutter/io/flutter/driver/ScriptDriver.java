// Part of the Flutter stand-in: the Dart side of the app. It runs a script, one step a line,
// against a running FlutterEngine and prints every reply, event and Dart-side call:
//   call <channel> <method> [json]       Dart calls a platform method
//   listen <channel> [json]              Dart listens to an event channel
//   answer <method> [json]               Dart answers the platform's calls of <method> with json
//   answer-error <method> <code> [text]  ... or with an error
//   wait <ms>                            the app runs on for a while
//   push regid|alias <name>|all <json>   the push server sends a message to this device's reg id, an alias or everyone
//   tap <title>                          taps the notification with this title; what it starts is launched
//   click <text>                         the user clicks the view showing <text> on the top window
//   back                                 the user presses back on the top window
//   module <name> <method> [json]        a mini-program calls a weex module method (json: its args)
//   download <file> <path>               Dart saves a file under the app's files dir
//   mipush pass_through|arrived|clicked <json>  the Xiaomi push service delivers a message {title,content,extra}
//   state                                prints the push client's vendor channel and its reg id, and what the push server holds
// Lines starting with # are comments; ${name} is replaced by the system property name.
package io.flutter.driver;

import android.app.ActivityThread;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.taobao.weex.WXSDKEngine;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ScriptDriver {
  /** What the host that runs the app does for the driver. */
  public interface Host {
    /** Lets the app run for the given time: its main looper and its background work. */
    void idle(long millis);

    /** The root view of the window on top: the dialog shown last, else the activity's. */
    View window();

    /** Asks the push server to send: "regid <json>", "alias <name> <json>" or "all <json>". */
    default void push(String request) throws Exception {
      throw new UnsupportedOperationException("push");
    }

    /** Taps the posted notification with this title and launches the activities it starts. */
    default void tap(String title) throws Exception {
      throw new UnsupportedOperationException("tap");
    }

    /** The Xiaomi push service delivers to the app's receiver: "pass_through|arrived|clicked <json>". */
    default void mipush(String request) throws Exception {
      throw new UnsupportedOperationException("mipush");
    }

    /** The push client's vendor channel and reg id, and what the push server holds for the device. */
    default String state() throws Exception {
      throw new UnsupportedOperationException("state");
    }
  }

  protected final FlutterEngine engine;
  protected final Host host;

  public ScriptDriver(FlutterEngine engine, Host host) {
    this.engine = engine;
    this.host = host;
  }

  public void run(Reader script) throws Exception {
    BufferedReader reader = new BufferedReader(script);
    String line;
    while ((line = reader.readLine()) != null) {
      line = expand(line.trim());
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      engine.getDartExecutor().print("> " + line);
      step(line.split("\\s+", 2)[0], line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "");
      host.idle(0);
    }
  }

  private static String expand(String line) {
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\$\\{([^}]+)}").matcher(line);
    StringBuffer out = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(System.getProperty(m.group(1), "")));
    }
    return m.appendTail(out).toString();
  }

  protected void step(String command, String rest) throws Exception {
    DartExecutor dart = engine.getDartExecutor();
    String[] words = rest.split("\\s+", 3);
    switch (command) {
      case "call":
        dart.call(words[0], words[1], Json.decode(words.length > 2 ? words[2] : null));
        break;
      case "listen":
        dart.listen(words[0], Json.decode(words.length > 1 ? rest.substring(words[0].length()) : null));
        break;
      case "answer":
        dart.answer(words[0], new DartExecutor.Answer(
            Json.decode(words.length > 1 ? rest.substring(words[0].length()) : null), null, null));
        break;
      case "answer-error":
        dart.answer(words[0], new DartExecutor.Answer(null, words[1], words.length > 2 ? words[2] : null));
        break;
      case "push":
        host.push(rest);
        break;
      case "tap":
        host.tap(rest);
        break;
      case "mipush":
        host.mipush(rest);
        break;
      case "state":
        dart.print("state " + host.state());
        break;
      case "wait":
        host.idle(Long.parseLong(words[0]));
        break;
      case "click":
        View view = find(host.window(), rest);
        if (view == null) {
          throw new IOException("no view shows: " + rest);
        }
        view.performClick();
        break;
      case "back":
        host.window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.window().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        break;
      case "module":
        String module = words[0] + " " + words[1] + " ";
        WXSDKEngine.setLogger(dart::print);
        Callable<Object> call = () -> WXSDKEngine.callModuleMethod(words[0], words[1],
            words.length > 2 ? words[2] : null, data -> dart.print("js-callback " + module + Json.encode(data)));
        Object value;
        if (WXSDKEngine.onUiThread(words[0], words[1])) {
          value = call.call();
        } else {
          // As in the runtime, a method not marked for the UI thread runs on its JS thread; the app runs meanwhile.
          FutureTask<Object> js = new FutureTask<>(call);
          new Thread(js, "JSBridgeThread").start();
          while (!js.isDone()) {
            host.idle(20);
          }
          value = js.get();
        }
        if (value != null) {
          dart.print("js-return " + module + Json.encode(value));
        }
        break;
      case "download":
        File file = new File(ActivityThread.currentApplication().getFilesDir(), words[1]);
        file.getParentFile().mkdirs();
        Files.copy(new File(words[0]).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        break;
      default:
        throw new IOException("unknown step: " + command);
    }
  }

  private static View find(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return view;
    }
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}
