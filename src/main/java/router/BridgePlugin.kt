/*
 * Forwards a uni-app plugin call to the Flutter side as a callH5Plugin method-channel call, after
 * reshaping its arguments into the H5 plugin request format. invokeAsync posts the call to the
 * main thread and reports the outcome through an IUniAppCallback with codes 0, -1 or -2. invoke
 * blocks the calling thread until a cancellable continuation is resumed with the channel's String
 * result or with an exception. Both paths share wrapArgs and differ only in whether the
 * callback-stub flag is set.
 */
package router

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.hna.HnaResponse as UniResponse
import app.router.UniPlugin
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import app.uniapp.UniMpService
import com.melrefen.app.uniapp.IUniAppCallback
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

class BridgePlugin : UniPlugin {

    companion object {
        const val TAG = "BridgePlugin"

        // Forwards the wrapped call to the H5 plugin channel; must run on the main thread.
        fun postCall(plugin: BridgePlugin, wrapperArgs: String, callback: IUniAppCallback?) {
            plugin.bridge?.invokeMethod("callH5Plugin", wrapperArgs, BridgeCallCallback(callback))
        }
    }

    private val mainHandler: Handler = Handler(Looper.getMainLooper())
    /**
     * Looked up once, when the plugin is constructed; a null channel makes invokeAsync do nothing
     * and makes invoke throw.
     */
    private val bridge: MethodChannel? = UniMpService.findPlugin(this@BridgePlugin)?.channel

    override fun invokeAsync(args: String?, callback: IUniAppCallback?) {
        Log.d(TAG, "invokeAsync: args = $args; callback = $callback")
        // An empty request is treated as an unknown action (-2) rather than a failure (-1).
        if (args.isNullOrEmpty()) {
            callback?.onResult(-2, UniResponse.defaultErrorJson("action not found!"))
            return
        }
        val wrapperArgs = wrapArgs(args, callback)
        mainHandler.post {
            postCall(this, wrapperArgs, callback)
        }
    }

    override fun invoke(args: String?): String {
        Log.d(TAG, "invokeAsync: args = $args")
        // Returns error JSON directly for empty input, without blocking.
        if (args.isNullOrEmpty()) return UniResponse.defaultErrorJson("action not found!")
        val wrapperArgs = wrapArgs(args)
        return runBlocking {
            callSuspend(wrapperArgs)
        }
    }

    // Wraps the uni-app arguments into the H5 plugin call format; a callback stub is flagged when one is given.
    private fun wrapArgs(args: String, callback: IUniAppCallback? = null): String {
        // For example, {"plugin":"p","invoke":"a","params":{"k":1}} with a callback becomes
        // {"plugin":"p","action":"a","actionParams":[{"k":1}],"actionDynamicParams":[],"caller":"","allParams":{"_dscbstub":"1"}};
        // without a callback, allParams stays empty.
        val jsonObject = JSON.parseObject(args)
        val wrapperJsonObject = JSONObject()
        wrapperJsonObject["plugin"] = jsonObject.getString("plugin")
        wrapperJsonObject["action"] = jsonObject.getString("invoke")
        val actionParamsJSONArray = JSONArray()
        actionParamsJSONArray.add(jsonObject.getJSONObject("params"))
        wrapperJsonObject["actionParams"] = actionParamsJSONArray
        wrapperJsonObject["actionDynamicParams"] = JSONArray()
        wrapperJsonObject["caller"] = ""
        val allParamsJSONObject = JSONObject()
        if (callback != null) {
            allParamsJSONObject.put("_dscbstub", "1")
        }
        wrapperJsonObject["allParams"] = allParamsJSONObject
        val wrapperArgs = wrapperJsonObject.toJSONString()
        Log.d(TAG, "wrapArgs: wrapArgsString = $wrapperArgs")
        return wrapperArgs
    }

    /**
     * The continuation is resumed exactly once, by whichever result method the channel calls, or
     * by notImplemented when bridge is null.
     */
    private suspend fun callSuspend(wrapperArgs: String) = suspendCancellableCoroutine<String> {
        mainHandler.post {
            bridge?.invokeMethod("callH5Plugin", wrapperArgs, BridgeCallContinuationCallback(it))
                ?: BridgeCallContinuationCallback(it).notImplemented()
        }
    }

    /**
     * A String reply is passed to the callback unchanged, not wrapped as success JSON.
     */
    private class BridgeCallCallback(private val callback: IUniAppCallback?) : MethodChannel.Result {
        override fun success(data: Any?) {
            if (data is String) {
                callback?.onResult(0, data)
            } else {
                callback?.onResult(-1, UniResponse.errorJson("action not found!"))
            }
        }

        override fun error(errorCode: String, message: String?, data: Any?) {
            // Keeps the channel's error code in the reply, with an empty message when none is
            // given.
            callback?.onResult(-1, UniResponse.errorJsonWithCode(errorCode, message ?: ""))
        }

        override fun notImplemented() {
            callback?.onResult(-2, UniResponse.defaultErrorJson("action not found!"))
        }

    }

    /**
     * Any failure becomes a RuntimeException that runBlocking rethrows from invoke; the error code
     * is not carried over, unlike the async path.
     */
    private class BridgeCallContinuationCallback(private val continuation: CancellableContinuation<String>) : MethodChannel.Result {
        override fun success(data: Any?) {
            if (data is String) {
                continuation.resume(data)
            } else {
                continuation.resumeWithException(RuntimeException(UniResponse.errorJson("action not found!")))
            }
        }

        override fun error(errorCode: String, message: String?, data: Any?) {
            continuation.resumeWithException(RuntimeException(UniResponse.errorJson(message ?: "")))
        }

        override fun notImplemented() {
            // A missing handler fails here, where the async path reports code -2 instead.
            continuation.resumeWithException(RuntimeException(UniResponse.errorJson("action not found!")))
        }

    }

}
