/*
 * Hosts the Flutter UI and forwards notification taps into it. configureFlutterEngine gets the
 * shared PushManager, gives one PushEventStreamHandler to both the manager and the
 * PushNotificationPlugin, and caches the engine. onCreate and onNewIntent pass each intent to
 * handleIntent, which turns push or route extras into maps for pushManager.dispatchMessage. A
 * static flag records whether an instance is between onCreate and onDestroy.
 */
package com.melrefen.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import kotlin.TuplesKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

import java.util.Map;
import java.util.Objects;

import kotlin.collections.MapsKt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.push.PushEventStreamHandler;
import app.push.PushManager;
import app.push.PushNotificationPlugin;

public final class MainActivity extends FlutterActivity {

  @NonNull
  public static final String TAG = "MainActivity";

  public PushNotificationPlugin pushPlugin;

  public PushManager pushManager;

  public PushEventStreamHandler pushListener;

  /**
   * Shared by all instances, so the first onDestroy clears it even if another instance is still
   * alive.
   */
  public static boolean mainActivityCreated;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mainActivityCreated = true;
    Window window = getWindow();
    int flags = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
    // Drops the translucent flags and lays content out behind both system bars with dark
    // status-bar icons, and the next lines paint the bars transparent.
    window.clearFlags(flags);
    View decorView = getWindow().getDecorView();
    int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
    decorView.setSystemUiVisibility(option);

    // draw system bar backgrounds
    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    int color = getColor(R.color.transparent);
    window.setStatusBarColor(color);

    Intent intent = getIntent();
    // The launch intent is handled here as well as in onNewIntent, so a tap that starts the
    // activity is also dispatched.
    handleIntent(intent);
  }
  /**
   * Note: plugin可能注册失败
   */
  @Override
  public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);
    // A failed plugin registration is swallowed so the push wiring below still runs.
    try {
      flutterEngine.getPlugins().add(new plugin.NativePlugin());
    } catch (Exception ignored) {
    }
    //create and setEventSink message channel
    pushManager = PushManager.Companion.getInstance(getApplicationContext());
    pushListener = new PushEventStreamHandler();
    // setup channel
    pushManager.setEventSink(pushListener);
    //create Push plugin
    try {
      pushPlugin = new PushNotificationPlugin();
      pushPlugin.setPushManager(pushManager);
      pushPlugin.setStreamHandler(pushListener);
      //监听push消息
      flutterEngine.getPlugins().add(pushPlugin);
    } catch (Exception ignored) {
    }

    // The engine is cached under the key "melrefen" for later lookup.
    io.flutter.embedding.engine.FlutterEngineCache.getInstance().put("melrefen", flutterEngine);
  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  public final void handleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    handlePushIntent(intent);
    handleRouteIntent(intent);
  }

  public final void handlePushIntent(Intent intent) {
    // Only intents flagged fromInnerPagePushNotification are handled. A missing pushTimestamp
    // falls back to the current time, and missing string extras go into the map as null.
    boolean isPushNotification = intent.getBooleanExtra("fromInnerPagePushNotification", false);
    if (isPushNotification) {
      String pushUrl = intent.getStringExtra("pushUrl");
      String pushTitle = intent.getStringExtra("pushTitle");
      String pushMsgId = intent.getStringExtra("pushMsgId");
      long pushTimeStamp = intent.getLongExtra("pushTimestamp", System.currentTimeMillis());
      boolean isBooting = intent.getBooleanExtra("isAppKilled", false);
      Map<String, Object> params = MapsKt.mapOf(
              TuplesKt.to("msgid", pushMsgId),
              TuplesKt.to("title", pushTitle),
              TuplesKt.to("activityUrlParams", pushUrl),
              TuplesKt.to("fromPushNotification", true),
              TuplesKt.to("pushType", 1),
              TuplesKt.to("isCustomMessage", false),
              TuplesKt.to("timestamp", pushTimeStamp)
      );
      try {
        // 如果当前应用已经被销毁了，通知栏被点击后拉起应用主页面前需要延迟发送
        if (isBooting) {
          // When isAppKilled is set, dispatch waits 8000 ms on the main looper. It goes through
          // sendToChannel because the surrounding try has already exited by the time the callback
          // runs.
          new Handler(Looper.getMainLooper()).postDelayed(() -> sendToChannel(params), 8000);
        } else {
          // If pushManager is still null, the NullPointerException is caught and the message is
          // dropped.
          pushManager.dispatchMessage(params);
        }
      } catch (Exception ignore) {
      }
    }
  }

  private void sendToChannel(Map<String, Object> params) {
    try {
      pushManager.dispatchMessage(params);
    } catch (Exception ignore) {
    }
  }

  public final void handleRouteIntent(Intent intent) {
    // A null intent makes fromNotification null, and Objects.equals(null, true) is false, so
    // nothing is sent. The fixed map is dispatched only when route is exactly "/message".
    String route = intent != null ? intent.getStringExtra("route") : null;
    Boolean fromNotification =
        intent != null ? intent.getBooleanExtra("fromNotification", false) : null;
    if (Objects.equals(fromNotification, true) && Objects.equals(route, "/message")) {
      Map<String, Object> params =
          MapsKt.mapOf(
              TuplesKt.to("route", "/message"),
              TuplesKt.to("tab", "trip_service"),
              TuplesKt.to("fromNotification", true),
              TuplesKt.to("pushType", 1),
              TuplesKt.to("isCustomMessage", true));

      try {
        pushManager.dispatchMessage(params);
      } catch (Exception ignore) {
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    mainActivityCreated = false;
  }

  public static final boolean isMainActivityCreated() {
    return Companion.isCreated();
  }

  @NonNull
  public static final Companion Companion = new Companion();

  /**
   * Companion.isCreated returns the static flag, and isMainActivityCreated delegates to it.
   */
  public static final class Companion {
    public Companion() {
    }

    public final boolean isCreated() {
      return mainActivityCreated;
    }
  }
}
