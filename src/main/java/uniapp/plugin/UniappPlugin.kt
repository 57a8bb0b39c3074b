/*
 * Bridges a Flutter method channel to the UniMP runtime. Attaching stores the binding, opens the
 * channel and registers a Weex module, then onMethodCall sends "openUniPage" and "initUnisdk" to
 * UniMPManager and replies through the channel result. Both handlers read the stored binding's
 * application context, so they depend on attachment having happened first.
 */
package uniapp.plugin

import app.uniapp.InstallCallback
import app.uniapp.UniMPManager
import com.melrefen.app.uniapp.module.UniappModule
import com.taobao.weex.WXSDKEngine
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class UniappPlugin :
    FlutterPlugin, MethodChannel.MethodCallHandler {

    lateinit var methodChannel: MethodChannel

    lateinit var binding: FlutterPlugin.FlutterPluginBinding

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = binding

        methodChannel =
            MethodChannel(binding.binaryMessenger, "plugins.flutter.io/melrefen_uniapp")
        methodChannel.setMethodCallHandler(this)

        WXSDKEngine.registerModule("UniAppPlugin", UniappModule::class.java)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }


    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        if(call.method == "openUniPage") {
            val arguments = call.arguments

            if(arguments is String) {
                try {
                    val json = JSONObject(arguments)
                    // A missing key or non-String value throws here; the catch below swallows it
                    // and the call ends with the INVALID_ARGUMENTS error.
                    val appId = json.get("appId") as String
                    val path = json.get("path") as String?
                    val params = json.get("params") as JSONObject
                    //如果立即打开uniapp
                    UniMPManager.getInstance().openApp(binding.applicationContext, appId, path, params, object : InstallCallback {
                        override fun onResult(success: Boolean) {
                            if (success) {
                                result.success(true)
                            }else{
                                // On a failed open, the unparsed JSON string goes back to Dart as
                                // "showUniH5Page" before the reply of false.
                                methodChannel.invokeMethod("showUniH5Page", arguments)
                                result.success(false)
                            }
                        }
                    })
                    // Returning keeps the error reply below from firing, since the result is
                    // answered later inside the callback.
                    return
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            // Reached when arguments are not a String or parsing threw.
            result.error("INVALID_ARGUMENTS", "Invalid arguments for openUniPage", null)
            return
        }else if(call.method == "initUnisdk"){
            UniMPManager.getInstance().initialize(binding.applicationContext)
            // The install outcome is passed straight through as the Boolean result.
            UniMPManager.getInstance().installFromAssets(binding.applicationContext, "__UNI__YOUR_APP_ID", object : InstallCallback{
                override fun onResult(success: Boolean) {
                    result.success(success)
                }
            })
            return
        }
        // Any other method name is reported as not implemented.
        result.notImplemented()
    }

    companion object {
        const val TAG = "UniappPlugin"

    }
}
