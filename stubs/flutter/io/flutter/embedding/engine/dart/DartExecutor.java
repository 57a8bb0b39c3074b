// Stand-in for the Flutter embedding's DartExecutor, the messenger between the platform and Dart.
// Here Dart is the driver (io.flutter.driver.ScriptDriver): it calls the platform's handlers,
// listens to event channels, and answers the platform's calls with the answers it was given.
// Everything that crosses is printed through the printer.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import io.flutter.driver.Json;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class DartExecutor implements BinaryMessenger {
  /** How Dart answers a call from the platform: a value, an error, or nothing (notImplemented). */
  public static final class Answer {
    final Object value;
    final String errorCode;
    final String errorMessage;

    public Answer(Object value, String errorCode, String errorMessage) {
      this.value = value;
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
    }
  }

  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
  private final Map<String, Answer> answers = new HashMap<>();
  private Consumer<String> printer = System.out::println;

  public void setPrinter(Consumer<String> printer) {
    this.printer = printer;
  }

  public void print(String line) {
    printer.accept(line);
  }

  @Override
  public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  @Override
  public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
    if (handler == null) {
      streamHandlers.remove(channel);
    } else {
      streamHandlers.put(channel, handler);
    }
  }

  /** Dart's answer to the platform's calls of this method, on any channel. */
  public void answer(String method, Answer answer) {
    answers.put(method, answer);
  }

  @Override
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
    print("dart-call " + channel + " " + call.method + " " + Json.encode(call.arguments));
    Answer answer = answers.get(call.method);
    if (callback == null) {
      return;
    }
    // Replies from Dart arrive later, on the platform's main thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      if (answer == null) {
        callback.notImplemented();
      } else if (answer.errorCode != null) {
        callback.error(answer.errorCode, answer.errorMessage, null);
      } else {
        callback.success(answer.value);
      }
    });
  }

  /** Dart calls a platform method; the reply is printed when the handler gives it. */
  public void call(String channel, String method, Object arguments) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    String tag = "reply " + channel + " " + method + " ";
    if (handler == null) {
      print(tag + "missing-plugin");
      return;
    }
    // Each call on this Result prints one more reply, while the real engine takes one reply and
    // throws on a second.
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override
      public void success(Object result) {
        print(tag + "success " + Json.encode(result));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        print(tag + "error " + errorCode + " " + errorMessage);
      }

      @Override
      public void notImplemented() {
        print(tag + "notImplemented");
      }
    };
    // As the engine does: a handler that throws answers Dart with the error "error".
    try {
      handler.onMethodCall(new MethodCall(method, arguments), result);
    } catch (RuntimeException e) {
      result.error("error", e.getMessage(), Log.getStackTraceString(e));
    }
  }

  /** Dart listens to an event channel; every event is printed. */
  public void listen(String channel, Object arguments) {
    EventChannel.StreamHandler handler = streamHandlers.get(channel);
    if (handler == null) {
      print("listen " + channel + " missing-plugin");
      return;
    }
    // Events after endOfStream are still printed here, where the real sink drops them; nothing
    // here ever calls onCancel, and an exception from onListen is not caught, though the real
    // channel answers it as an error.
    handler.onListen(arguments, new EventChannel.EventSink() {
      @Override
      public void success(Object event) {
        print("event " + channel + " " + Json.encode(event));
      }

      @Override
      public void error(String errorCode, String errorMessage, Object errorDetails) {
        print("event " + channel + " error " + errorCode + " " + errorMessage);
      }

      @Override
      public void endOfStream() {
        print("event " + channel + " end");
      }
    });
  }
}
