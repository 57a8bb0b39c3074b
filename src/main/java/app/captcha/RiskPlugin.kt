/*
 * Exposes RiskManager to Flutter over the "risk" MethodChannel. onAttachedToEngine must run first
 * because it stores the application context that initialize uses. The activity tracked by the
 * ActivityAware callbacks is the one the captcha dialog is shown on. Asynchronous calls run in a
 * main-thread scope with a SupervisorJob, so one failing call does not cancel the others. The
 * scope is cancelled when the engine detaches.
 */
package app.captcha

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * RiskPlugin
 */
class RiskPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  private lateinit var context: Context
  private var activity: Activity? = null
  private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "risk")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  /**
   * "initialize" and "getCaptchaToken" reply synchronously; "getRiskToken" and "showCaptchaDialog"
   * reply later from a coroutine on scope.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
        "initialize" -> {
          try {
            RiskManager.initialize(context)
            result.success(true)
          } catch (e: Exception) {
            // Initialization errors reach Flutter as false rather than as a channel error.
            result.success(false)
          }
        }
        "getRiskToken" -> {
          scope.launch {
            try {
              // The SDK token call blocks, so it runs on Dispatchers.Default; withContext then
              // returns to the main thread before result.success is called.
              val token = withContext(Dispatchers.Default) {
                RiskManager.getTokenIfInitialized()
              }
              result.success(token)
            } catch (e: Exception) {
              result.success(null)
            }
          }
        }

        "showCaptchaDialog" -> {
          scope.launch(Dispatchers.Main) {
            // With no attached activity, no dialog is shown and Flutter receives null.
            val token = activity?.let { RiskManager.showDxCaptchaAndWaitForResult(it) }
            result.success(token)
          }
        }
      "getCaptchaToken" -> {
        // Reads the token saved by the last successful captcha; after it is taken, later calls get
        // null.
        val token = RiskManager.takeCaptchaToken()
        result.success(token)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Cancelling the scope also cancels a pending captcha coroutine, which dismisses its dialog
    // through invokeOnCancellation.
    scope.cancel()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  /**
   * The activity is cleared during configuration changes and restored on reattach, so a captcha
   * request in between gets null.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }
}
