/*
 * Bridges a Flutter method channel named "risk" to RiskManager and TDRiskManager, dispatching each
 * incoming call by its method name. onAttachedToEngine must run before any call arrives, since it
 * creates the channel and stores the application context that the two initialize handlers pass on.
 * The activity lifecycle callbacks track the current activity; the captcha handlers need it and
 * reply null when there is none. Asynchronous handlers run in a main-thread scope whose
 * SupervisorJob keeps one failing coroutine from cancelling its siblings. Most handlers catch
 * exceptions and reply false or null instead of an error.
 */
package risk

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RiskPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    private lateinit var scope: CoroutineScope
    /**
     * Null before the first activity attach and between each detach and reattach.
     */
    private var activity: Activity? = null

    private fun getActivity(): Activity? {
        return activity
    }

    init {
        // Created at construction, so the scope exists before any engine or activity binding.
        scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "risk")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Cancels any coroutines the handlers below still have running.
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                try {
                    RiskManager.init(context)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            
            "initializeTDRisk" -> {
                // A missing or non-map argument becomes an empty map, so TDRiskManager.init always
                // receives a map.
                val args = call.arguments as? Map<String, Any> ?: mapOf()
                try {
                    TDRiskManager.init(context, args)
                    result.success(true)
                } catch (e: Exception) {
                    result.success(false)
                }
            }
            
            "showCaptchaDialog" -> {
                // Launched on the main dispatcher so the suspending captcha call can show its
                // dialog. The activity is read when the coroutine starts, not when the call
                // arrives.
                scope.launch {
                    val activity = getActivity()
                    val token = if (activity != null) {
                        RiskManager.showDxCaptchaAndWaitForResult(activity)
                    } else {
                        null
                    }
                    // A missing activity replies null, which is the same reply a captcha that
                    // yields no token would give.
                    result.success(token)
                }
            }
            
            "showTDCaptchaDialog" -> {
                scope.launch {
                    try {
                        // Arguments are parsed inside the try, so any failure from here on replies
                        // null.
                        val args = call.arguments as? Map<String, Any> ?: mapOf()
                        val activity = getActivity()
                        val jsonResult = if (activity != null) {
                            TDRiskManager.verifyCaptcha(activity, args)
                        } else {
                            null
                        }
                        result.success(jsonResult)
                    } catch (e: Exception) {
                        result.success(null)
                    }
                }
            }
            
            "getRiskToken" -> {
                scope.launch {
                    try {
                        // Fetching the token moves to the IO dispatcher, and the reply is sent
                        // after execution resumes on the main dispatcher.
                        val token = withContext(Dispatchers.IO) {
                            RiskManager.getToken()
                        }
                        result.success(token)
                    } catch (e: Exception) {
                        result.success(null)
                    }
                }
            }
            
            "getTDDeviceInfo" -> {
                scope.launch {
                    try {
                        val deviceInfo = withContext(Dispatchers.IO) {
                            TDRiskManager.getDeviceInfo()
                        }
                        result.success(deviceInfo)
                    } catch (e: Exception) {
                        result.success(null)
                    }
                }
            }
            
            "getCaptchaToken" -> {
                // Answered synchronously with no coroutine, returning whatever RiskManager
                // currently holds as its pending token.
                val token = RiskManager.consumePendingToken()
                result.success(token)
            }
            
            else -> result.notImplemented()
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * During a configuration change the activity stays null until
     * onReattachedToActivityForConfigChanges runs, so captcha calls made in that window reply
     * null.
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
