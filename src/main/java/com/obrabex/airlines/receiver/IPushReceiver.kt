/*
 * Turns pass-through push messages into an app event and a system notification, and relays SDK
 * command results as events. A pass-through message goes from onNotifyPassThroughMessageArrived to
 * handlePayload. On a background coroutine, handlePayload builds a JSON payload and tries to parse
 * the content into PushExtras. It then switches to the main thread, hands the payload to sendEvent
 * and calls showNotification. onCommandResult feeds small status maps into sendEvent, which tags
 * them with an event name before PushManager dispatches them.
 */
package com.obrabex.airlines.receiver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import com.melrefen.app.MainActivity
import com.melrefen.app.R
import com.ixrenix.extension.BadgeUtil
import com.ixrenix.ipush.core.IPushMsgReceiver
import com.ixrenix.ipush.core.data.ErrorCode
import com.ixrenix.ipush.core.data.IPushCommandMessage
import com.ixrenix.ipush.core.data.IPushMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.push.PushManager
import com.google.gson.Gson
import pushdata.PushExtras

// 主类：IPush消息接收器，继承IPushMsgReceiver以处理消息接收和平台处理
class IPushReceiver : IPushMsgReceiver() {
  private val TAG = "Push_IPushReceiver"
  /**
   * SupervisorJob keeps one failed message coroutine from cancelling the scope, so later messages
   * can still launch; payload building and parsing run on Dispatchers.Default.
   */
  private val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Default) // 协程作用域
  companion object {
    private const val CHANNEL_ID = "id_channel_msg" // 通知频道ID
    private const val CHANNEL_NAME = "开启行程服务消息" // 通知频道名称
    // Lives in the companion object, so every receiver instance shares it; it is incremented after
    // each notify, so each notification gets a new id instead of replacing an earlier one.
    private var notificationId = 0 // 通知ID，用于管理不同通知
  }

  // 处理推送消息的方法：组装事件数据，并在主线程发送事件、显示通知
  fun handlePayload(message: IPushMessage, context: Context) {
    try {
      mainScope.launch {
        try {
          // Stays null when extra is null; org.json's put then removes the key, so in that case
          // the payload has no "extra" field at all.
          var jsonPayload: Any? = null;
          if (message.extra != null) {
            // If extra cannot be parsed this throws, the inner catch logs it, and neither the
            // event nor the notification is produced for this message.
            jsonPayload =  JSONObject(message.extra)
          }
          val payloadJson = JSONObject().apply {
            put("pushType", 1)
            put("msgId", message.id)
            put("isCustomMessage", true)
            put("content", message.content ?: "")
            put("extra", jsonPayload )
            // push time is now
            put("pushTime", System.currentTimeMillis())
          }
          var data: PushExtras? = null
          try {
            // Gson runs only for non-empty content; on success, the parsed title and content take
            // precedence over the message's own in the notification.
            if(message.content?.isNotEmpty() == true){
              data = Gson().fromJson(message.content, PushExtras::class.java)
            }
          }catch (e:Exception){
            // 内容解析失败时忽略，通知使用消息自带的标题和内容
          }
          // Both steps run on the main thread in this order, so the event is dispatched before the
          // notification is posted.
          withContext(Dispatchers.Main) {
            // Passed as a String, so sendEvent forwards the payload unchanged, with no "type" key
            // added.
            sendEvent(context, "configInfo", payloadJson.toString())
            showNotification(context, message,data)
          }
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  // 发送事件的方法，将数据转为字符串后通过PushManager分发
  private fun sendEvent(context: Context, event: String, data: Any?) {
    try {
      // Only maps and strings are accepted. Any other type throws and is only logged, so nothing
      // is dispatched. A map carries the event name under "type".
      val finalData = when (data) {
        is Map<*, *> -> JSONObject(data).put("type", event).toString()
        is String -> data
        else -> throw IllegalArgumentException("Unsupported data type")
      }
      PushManager::Companion.get().getInstance(context).dispatchMessage(finalData)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  // 显示通知的方法，根据消息内容创建并展示通知
  private fun showNotification(context: Context, message: IPushMessage,extras:PushExtras? = null) {
    try {
      // A PushExtras value with a null title still falls back to the message title; content falls
      // back the same way.
      val title = extras?.title ?:message.title
      val content = extras?.content ?:message.content
      val channel = NotificationChannel(
              CHANNEL_ID, CHANNEL_NAME,
              NotificationManager.IMPORTANCE_HIGH
      )
      val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      // This runs for every notification; for a channel id that already exists, Android keeps the
      // importance the user has set.
      notificationManager.createNotificationChannel(channel)

      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val newStyle = NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(content)
      val builder = NotificationCompat.Builder(context, CHANNEL_ID)
              .setContentTitle(title)
              .setContentText(content)
              .setTicker(title)
              .setWhen(System.currentTimeMillis())
              .setPriority(NotificationCompat.PRIORITY_MAX)
              .setDefaults(NotificationCompat.DEFAULT_ALL)
              .setAutoCancel(true)
              .setStyle(newStyle)
              .setSmallIcon(R.mipmap.ic_launcher_obrabex)


      val launchIntent = Intent(context, MainActivity::class.java).apply {
        action = Intent.ACTION_MAIN
        addCategory(Intent.CATEGORY_LAUNCHER)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        putExtra("route", "/message")
        putExtra("fromNotification", true)
      }
      // The request code comes from uptime, so successive notifications usually get separate
      // PendingIntents rather than FLAG_UPDATE_CURRENT rewriting one shared intent.
      val pendingIntent = PendingIntent.getActivity(
              context,
              SystemClock.uptimeMillis().toInt(),
              launchIntent,
              PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )
      builder.setContentIntent(pendingIntent)
      manager.notify(notificationId++, builder.build())
      // 设置应用角标
      BadgeUtil.setBadgeCount(context, R.mipmap.ic_launcher_obrabex)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  // 处理SDK内部指令回执消息的方法
  override fun onCommandResult(context: Context, message: IPushCommandMessage) {
    try {
      // Only these two command keys produce an event; any other key is ignored without a dispatch.
      when (message.commandKey) {
        "BIND_ALIAS" -> {
          if (ErrorCode.SUCCESS == message.resultCode) {
            sendEvent(context, "bindAlias", mapOf("status" to "success"))
          } else {
            sendEvent(context, "bindAlias", mapOf("status" to "failure", "error" to message.errorMsg))
          }
        }
        "REPORT_CLICK_EVENT" -> {
          if (ErrorCode.SUCCESS == message.resultCode) {
            sendEvent(context, "clickEvent", mapOf("status" to "success"))
          } else {
            sendEvent(context, "clickEvent", mapOf("status" to "failure", "error" to message.errorMsg))
          }
        }
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  // 处理通知消息到达的方法
  override fun onNotifyMessageArrived(context: Context?, message: IPushMessage) {
    // Notification messages are left to the superclass and never reach handlePayload, so no event
    // or custom notification is produced for them.
    super.onNotifyMessageArrived(context, message)
  }

  // 透传消息到达时，交给handlePayload处理
  override fun onNotifyPassThroughMessageArrived(context: Context, message: IPushMessage) {
    try {
      handlePayload(message,context)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
