/*
 * Passes a tapped push on to MainActivity and then closes itself. It reads the msgid, title and
 * activityUrlParams extras and adds the current time. It also flags whether MainActivity's
 * companion reports that it is not created. launchMainWithPush turns the map into named extras and
 * skips nulls and empty strings. onCreate finishes the activity whether or not the launch
 * succeeds.
 */
package com.obrabex.airlines.ui.ipush;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melrefen.app.MainActivity;

import kotlin.TuplesKt;

import java.util.Map;

import kotlin.collections.MapsKt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * iPush 应用内页面处理 Activity
 * 用户点击推送后直接启动主应用，跳转到指定页面
 */
public final class IPushInnerPageActivity extends AppCompatActivity {

  @NonNull
  public static final String TAG = "IPushInnerPageActivity";

  @NonNull
  public static final Companion Companion = new Companion();

  /**
   * 判断应用是否被杀死
   * @return true 表示应用被杀死，false 表示应用在运行
   */
  public final boolean isAppKilled() {
    // Any exception from the check counts as killed, so MainActivity is told to handle a cold
    // start.
    try {
      return !MainActivity.Companion.isCreated();
    } catch (Exception e) {
      return true;
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    // 处理推送数据并启动主应用
    try {
      // A missing extra becomes a null value here. The timestamp is a boxed Long, the only type
      // launchMainWithPush accepts for it.
      Map<String, ? extends Object> pushData = MapsKt.mapOf(
          TuplesKt.to("msgid", getIntent().getStringExtra("msgid")),
          TuplesKt.to("title", getIntent().getStringExtra("title")),
          TuplesKt.to("activityUrlParams", getIntent().getStringExtra("activityUrlParams")),
          TuplesKt.to("timestamp", System.currentTimeMillis())
      );
      
      // 启动主应用，由主应用处理跳转
      launchMainWithPush(pushData, isAppKilled());
      
    } catch (Exception e) {
      // 出错时按应用已被杀死的情况启动主应用
      launchMainWithPush(MapsKt.mapOf(
          TuplesKt.to("msgid", getIntent().getStringExtra("msgid")),
          TuplesKt.to("title", getIntent().getStringExtra("title")),
          TuplesKt.to("activityUrlParams", getIntent().getStringExtra("activityUrlParams")),
          TuplesKt.to("timestamp", System.currentTimeMillis())
      ), true);
    } finally {
      // Placed in finally so the activity closes even if building the map throws.
      finish();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Finishes again in case the activity reaches resume, so it is never left visible.
    finish();
  }

  /**
   * 启动主应用并传递推送数据
   */
  public final void launchMainWithPush(Map<String, ? extends Object> data, boolean isAppKilled) {
    try {
      
      Intent mainIntent = new Intent(this, MainActivity.class);
      mainIntent.setAction(Intent.ACTION_MAIN);
      mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
      // NEW_TASK with CLEAR_TOP reuses an existing MainActivity and clears activities above it, or
      // starts it in a new task.
      mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      mainIntent.putExtra("fromInnerPagePushNotification", true);
      mainIntent.putExtra("isAppKilled", isAppKilled);
      
      // 传递跳转参数
      String activityUrlParamsStr = null;
      Object activityUrlParams = data.get("activityUrlParams");
      if (activityUrlParams instanceof String) {
        activityUrlParamsStr = (String) activityUrlParams;
      }
      // A null or empty string adds no extra. For example, activityUrlParams "" leaves pushUrl
      // absent rather than empty.
      if (activityUrlParamsStr != null && activityUrlParamsStr.length() > 0) {
        mainIntent.putExtra("pushUrl", activityUrlParamsStr);
      }
      
      String title = null;
      Object titleObj = data.get("title");
      if (titleObj instanceof String) {
        title = (String) titleObj;
      }
      if (title != null && title.length() > 0) {
        mainIntent.putExtra("pushTitle", title);
      }
      
      String msgid = null;
      Object msgidObj = data.get("msgid");
      if (msgidObj instanceof String) {
        msgid = (String) msgidObj;
      }
      if (msgid != null && msgid.length() > 0) {
        mainIntent.putExtra("pushMsgId", msgid);
      }
      
      Long timestamp = null;
      Object timestampObj = data.get("timestamp");
      // Only a Long passes this check. An Integer timestamp would be dropped, and pushTimestamp
      // would be omitted.
      if (timestampObj instanceof Long) {
        timestamp = (Long) timestampObj;
      }
      if (timestamp != null) {
        mainIntent.putExtra("pushTimestamp", timestamp.longValue());
      }
      
      // Any failure in building or starting the intent is swallowed, so the push tap never crashes
      // the app.
      startActivity(mainIntent);
      
    } catch (Exception e) {
      // 忽略异常
    }
  }

  public static final class Companion {
    public Companion() {}
  }
}
