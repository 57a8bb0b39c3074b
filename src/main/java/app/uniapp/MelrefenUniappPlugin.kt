/*
 * Connects a Flutter method channel to the DCloud uni mini-program SDK and registers a Weex
 * module. Flutter calls reach onMethodCall, which dispatches on the method name into coroutines on
 * one shared scope. Those coroutines initialise the SDK, release a wgt package into the run path,
 * open a mini-program page, or read release info bundled in assets. Replies go back through the
 * Flutter Result on the main dispatcher. The binding saved in onAttachedToEngine must exist before
 * any call arrives, and detaching cancels the scope, so pending coroutines stop without replying.
 */
package app.uniapp

import com.google.gson.Gson
import com.melrefen.app.uniapp.module.UniappModule
import com.taobao.weex.WXSDKEngine
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File
import java.io.InputStreamReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import storage.PathUtils

/** MelrefenUniappPlugin */
class MelrefenUniappPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Besides answering calls, the channel is used to push showUniH5Page back to Dart when a
     * native open fails.
     */
    lateinit var channel: MethodChannel
    /**
     * Kept so coroutines can reach applicationContext. Using it before onAttachedToEngine throws
     * UninitializedPropertyAccessException.
     */
    lateinit var flutterPluginBinding: FlutterPlugin.FlutterPluginBinding
    /**
     * With SupervisorJob, one failing launch does not cancel the others. A bare launch runs on
     * Main.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    companion object {
        const val TAG = "MelrefenUniappPlugin"
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.flutterPluginBinding = flutterPluginBinding
        // This name must match the channel name used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "plugins.flutter.io/melrefen_uniapp")
        channel.setMethodCallHandler(this)
        // 注册 weex 模块
        WXSDKEngine.registerModule("UniAppPlugin", UniappModule::class.java)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Cancelling here drops in-flight work, and its Result is never answered.
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "initUnisdk" -> {
                // init runs before checkAndInstall in the same coroutine, and the value
                // checkAndInstall returns becomes the reply.
                scope.launch(Dispatchers.Main) {
                    MPImpl.instance.init(flutterPluginBinding.applicationContext)
                    val installed = MPImpl.instance.checkAndInstall(
                        flutterPluginBinding.applicationContext,
                        "__UNI__APP_ID"
                    )
                    result.success(installed)
                }
            }
            "updateUniappResource" -> {
                // Runs on IO, and every early return below ends the work silently, since the reply
                // was already sent at the end of this branch.
                scope.launch(Dispatchers.IO) {
                    val args = call.arguments
                    if (args !is String) {
                        return@launch
                    }
                    val model = Gson().fromJson(args, UniAppInfo::class.java)
                    val appId = model.appId
                    val fileName = model.fileName
                    val filePath = PathUtils.getResourcePath(flutterPluginBinding.applicationContext)
                    // Gson leaves a field null when its key is missing from the JSON, so both
                    // values are checked before use.
                    if (fileName == null || appId == null) {
                        return@launch
                    }
                    val file = File(filePath, fileName)
                    if (!file.exists()) {
                        return@launch
                    }
                    // A package is not released into a mini-program that is currently running.
                    if (MPImpl.instance.isRunning(appId)) {
                        return@launch
                    }
                    // 设置安装配置参数
                    val config = UniMPReleaseConfiguration()
                    config.wgtPath = file.absolutePath
                    // 获取升级管理对象
                    val dcUniMPSDKUpdateManager = DCUniMPSDK.getInstance()
                    // Releasing needs an initialised SDK, so this branch initialises it itself
                    // when initUnisdk has not run yet.
                    if (!dcUniMPSDKUpdateManager.isInitialize) {
                        // 未初始化时先初始化
                        MPImpl.instance.init(flutterPluginBinding.applicationContext)
                    }
                    // 释放小程序
                    dcUniMPSDKUpdateManager.releaseWgtToRunPath(appId, config) { _, _ -> }
                }
                // Sent right away without waiting for the launched work, so Dart gets "" whether
                // or not the release happens.
                result.success("")
            }
            // 打开小程序并且将路径传入
            "openUniPage" -> {
                // Starts on Main, then does the JSON parsing and the open call on IO.
                scope.launch { 
                    withContext(Dispatchers.IO) {
                        val args = call.arguments
                        if (args is String) {
                            try {
                                val json = JSONObject(args)
                                // get throws JSONException for a missing key, and a value of the
                                // wrong type throws ClassCastException. Both are caught below, so
                                // omitting "params" ends in the INVALID_ARGUMENTS error.
                                val appId = json.get("appId") as String
                                val path = json.get("path") as String
                                val extraData = json.get("params") as JSONObject
                                val ok = MPImpl.instance.openMpInternal(
                                    flutterPluginBinding.applicationContext,
                                    appId,
                                    path,
                                    extraData
                                )
                                withContext(Dispatchers.Main) {
                                    if (ok) {
                                        result.success(true)
                                    } else {
                                        // When the native open fails, the raw argument string is
                                        // sent to Dart as showUniH5Page so it can show a fallback,
                                        // and the reply is false.
                                        channel.invokeMethod("showUniH5Page", args)
                                        result.success(false)
                                    }
                                }
                                // Skips the error reply below after a successful answer.
                                return@withContext
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // 参数无效或解析失败时返回错误
                        withContext(Dispatchers.Main) {
                            result.error("INVALID_ARGUMENTS", "Invalid arguments for openUniPage", null)
                        }
                    }
                }
            }
            "getBundleUniPackageInfo" -> {
                scope.launch {
                    withContext(Dispatchers.IO) {
                        val args = call.arguments
                        if (args !is String) {
                            withContext(Dispatchers.Main) { result.success("") }
                            return@withContext
                        }
                        val model = Gson().fromJson(args, UniAppInfo::class.java)
                        val appId = model.appId
                        try {
                            val releaseStream =
                                flutterPluginBinding.applicationContext.assets.open("apps/${appId}/UniAppReleaseInfo.json")
                            val releaseModel = releaseStream.use {
                                Gson().fromJson<ReleaseInfo>(
                                    InputStreamReader(it),
                                    ReleaseInfo::class.java
                                )
                            }
                            if (releaseModel == null) {
                                withContext(Dispatchers.Main) { result.success("") }
                                return@withContext
                            }
                            val appInfo =
                                releaseModel.apps?.find { it.appId == appId }
                            if (appInfo == null) {
                                withContext(Dispatchers.Main) { result.success("") }
                                return@withContext
                            }
                            // Combines the file's top-level releaseVersion with the matched app's
                            // own appVersion.
                            val packageInfo = PackageInfo(
                                appId,
                                releaseModel.releaseVersion,
                                appInfo.appVersion
                            )
                            val jsonInfo = Gson().toJson(packageInfo)
                            withContext(Dispatchers.Main) {
                                result.success(jsonInfo)
                            }
                        } catch (exception: Exception) {
                            // A missing asset or malformed JSON also answers "", so Dart receives
                            // "" for every not-found or failure case.
                            withContext(Dispatchers.Main) { result.success("") }
                        }
                    }
                }
            }
            else -> {
                // Any method name not handled above is reported back to Dart as not implemented.
                result.notImplemented()
            }
        }
    }
}
