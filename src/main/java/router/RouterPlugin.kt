/*
 * Routes calls from a hosted mini-app either to the UniMPManager singleton or, for going back, to
 * Flutter. Both entry points parse the same JSON shape, {"invoke": action, "params": {"common":
 * {"instanceId": ...}, ...}}, and switch on the action name. invokeAsync reports through the
 * callback, while invoke returns the reply string. Hide, show and close act on the instance id at
 * once. Back posts a "goBackWithUniData" call to the plugin's MethodChannel on the main looper and
 * waits on a CompletableDeferred that InvokeAsyncCallback completes. Reload, forward and redirect
 * answer with an error.
 */
package router

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.hna.HnaResponse
import app.router.UniPlugin
import app.uniapp.UniMPManager
import app.uniapp.UniMpService
import com.melrefen.app.uniapp.IUniAppCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

class RouterPlugin : UniPlugin {

    /**
     * Action names compared against the "invoke" field; TAG is the log tag used by both entry
     * points.
     */
    companion object {
        const val TAG = "RouterPlugin"

        const val HIDE_APP = "hideApp"
        const val SHOW_APP = "showApp"
        const val CLOSE_APP = "closeApp"
        const val RELOAD_APP = "reloadApp"
        const val FORWARD = "forward"
        const val BACK = "back"
        const val REDIRECT = "redirect"
    }

    override fun invokeAsync(args: String?, callback: IUniAppCallback?) {
        Log.d(TAG, "invokeAsync: args = $args; callback = $callback")
        // Null or empty input is rejected with code -1 before parsing. Malformed JSON, or a
        // missing "invoke", "params", "common" or "instanceId" key, makes org.json throw a
        // JSONException out of this method instead.
        if (args.isNullOrEmpty()) {
            callback?.onResult(-1, HnaResponse.errorJsonWithCode("-1", "args is null or empty"))
            return
        }

        // args为json字符串
        JSONObject(args).let {
            // getString never yields null, so the check below only catches an empty action.
            val invoke = it.getString("invoke")
            if (invoke.isNullOrEmpty()) {
                callback?.onResult(-1, HnaResponse.errorJsonWithCode("-1", "not support yet!"))
                return
            }

            val params = it.getJSONObject("params")
            // Every action, even the unsupported ones, needs params.common.instanceId, because it
            // is read before dispatch.
            val appId = params.getJSONObject("common").getString("instanceId")
            when (invoke) {
                HIDE_APP -> {
                    // Codes passed to onResult are 0 for handled actions, -1 for unsupported
                    // actions or rejected input, and -2 for an unknown action.
                    callback?.onResult(0, HnaResponse.successJson(UniMPManager.getInstance().hideApp(appId)))
                    return
                }

                SHOW_APP -> {
                    callback?.onResult(0, HnaResponse.successJson(UniMPManager.getInstance().showApp(appId)))
                    return
                }

                CLOSE_APP -> {
                    callback?.onResult(0, HnaResponse.successJson(UniMPManager.getInstance().closeApp(appId)))
                    return
                }

                RELOAD_APP -> {
                    callback?.onResult(-1, HnaResponse.errorJsonWithCode("-1", "not support yet!"))
                    return
                }

                FORWARD -> {
                    callback?.onResult(-1, HnaResponse.errorJsonWithCode("-1", "not support yet!"))
                    return
                }

                BACK -> {
                    // The callback fires only after Flutter answers and the go-back has been handled.
                    // The answer arrives on the main thread, so this waits there without blocking it.
                    CoroutineScope(Dispatchers.Main).launch {
                        val result = CompletableDeferred<String>()
                        // 在主线程上调用 MethodChannel
                        Handler(Looper.getMainLooper()).post {
                            // If no plugin or channel is found, the same kind of callback is
                            // completed with "Not yet implemented", so the await below does not
                            // hang on that path.
                            val plugin = UniMpService.findPlugin(this@RouterPlugin)
                            plugin?.channel?.invokeMethod(
                                "goBackWithUniData",
                                params.toString(),
                                InvokeAsyncCallback(result, appId)
                            ) ?: InvokeAsyncCallback(result, appId).notImplemented()
                        }
                        // Unlike the other branches, this one does not return. The when ends here
                        // and the method returns while the coroutine is still pending.
                        callback?.onResult(0, result.await())
                    }
                }

                REDIRECT -> {
                    callback?.onResult(-1, HnaResponse.errorJsonWithCode("-1", "not support yet!"))
                    return
                }

                else -> {
                    // Example: {"invoke":"open",...} reaches here and yields code -2 with a
                    // default error body.
                    callback?.onResult(-2, HnaResponse.defaultErrorJson("action not found!"))
                    return
                }
            }
        }
    }

    /**
     * Synchronous twin of invokeAsync, with the same parsing, checks and action table. The JSON
     * reply is returned rather than given to a callback, so no numeric result codes are produced.
     */
    override fun invoke(args: String?): String {
        Log.d(TAG, "invokeAsync: args = $args")
        if (args.isNullOrEmpty()) {
            return HnaResponse.errorJsonWithCode("-1", "args is null or empty")
        }

        // args为json字符串
        JSONObject(args).let {
            val invoke = it.getString("invoke")
            if (invoke.isNullOrEmpty()) {
                return HnaResponse.errorJsonWithCode("-1", "not support yet!")
            }

            val params = it.getJSONObject("params")
            val appId = params.getJSONObject("common").getString("instanceId")
            when (invoke) {
                HIDE_APP -> {
                    return HnaResponse.successJson(UniMPManager.getInstance().hideApp(appId))
                }

                SHOW_APP -> {
                    return HnaResponse.successJson(UniMPManager.getInstance().showApp(appId))
                }

                CLOSE_APP -> {
                    return HnaResponse.successJson(UniMPManager.getInstance().closeApp(appId))
                }

                RELOAD_APP -> {
                    return HnaResponse.errorJsonWithCode("-1", "not support yet!")
                }

                FORWARD -> {
                    return HnaResponse.errorJsonWithCode("-1", "not support yet!")
                }

                BACK -> {
                    // runBlocking holds the calling thread until the posted channel call completes
                    // the deferred.
                    return runBlocking {
                        val result = CompletableDeferred<String>()
                        // 在主线程上调用 MethodChannel
                        Handler(Looper.getMainLooper()).post {
                            val plugin = UniMpService.findPlugin(this@RouterPlugin)
                            plugin?.channel?.invokeMethod(
                                "goBackWithUniData",
                                params.toString(),
                                InvokeAsyncCallback(result, appId)
                            ) ?: InvokeAsyncCallback(result, appId).notImplemented()
                        }
                        // The same answer as in invokeAsync, but this thread is blocked until it comes
                        // and the reply is returned instead of passed to a callback.
                        result.await()
                    }
                }

                REDIRECT -> {
                    return HnaResponse.errorJsonWithCode("-1", "not support yet!")
                }

                else -> {
                    return HnaResponse.defaultErrorJson("action not found!")
                }
            }
        }
    }

    /**
     * MethodChannel.Result的实现类，使用MethodChannel处理异步能力
     * @param result CompletableDeferred<String> 用于等待回调结果
     */
    private class InvokeAsyncCallback(
        private val result: CompletableDeferred<String>,
        private val instanceId: String
    ) : MethodChannel.Result {
        /**
         * A success from Flutter ignores its payload and closes the mini-app instance. Going back
         * therefore ends with the instance closed and the closeApp result as the reply. Only the
         * first complete on the deferred takes effect; later replies are dropped.
         */
        override fun success(result: Any?) {
            this.result.complete(HnaResponse.successJson(UniMPManager.getInstance().closeApp(instanceId)))
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            // A null error message becomes an empty string, and the Flutter error code is passed
            // through unchanged.
            this.result.complete(HnaResponse.errorJsonWithCode(errorCode, errorMessage ?: ""))
        }

        /**
         * Also called directly when the plugin or its channel is missing, giving code -1.
         */
        override fun notImplemented() {
            this.result.complete(HnaResponse.errorJsonWithCode("-1", "Not yet implemented"))
        }
    }
}
