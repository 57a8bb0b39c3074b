/*
 * Forwards calls from a uni-app mini program to a Flutter MethodChannel as "callH5Plugin" requests
 * and carries the answers back. Both entry points first reshape the incoming JSON through
 * buildCallJson, then make the channel call on the main thread through the shared scope.
 * invokeAsync reports through the IUniAppCallback with status codes. invoke blocks its caller with
 * runBlocking until SyncCallback resumes the suspended coroutine with a string or an exception.
 */
package app.router

import android.os.RemoteException
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import app.uniapp.UniMpService
import com.melrefen.app.uniapp.IUniAppCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import app.hna.HnaResponse as BridgeResult
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BridgePlugin(private val scope: CoroutineScope) : UniPlugin {

    companion object {
        const val TAG = "BridgePlugin"
    }

    /**
     * Resolved once at construction. If the registry gives no channel, every asynchronous call is
     * skipped and no callback ever fires; a synchronous one fails as not implemented.
     */
    private val bridge = UniMpService.findPlugin(this)?.channel

    /**
     * Reports status 0 for a string result, -1 for a failure or a non-string result, and -2 for
     * empty args or an unimplemented handler; with a null callback the answer is dropped.
     */
    @Throws(RemoteException::class)
    override fun invokeAsync(args: String?, callback: IUniAppCallback?) {
        if (args.isNullOrEmpty()) {
            callback?.onResult(-2, BridgeResult.defaultErrorJson("action not found!"))
            return
        }
        val callJson = buildCallJson(args, callback)
        scope.launch(Dispatchers.Main) {
            bridge?.invokeMethod("callH5Plugin", callJson, AsyncCallback(callback))
        }
    }

    // Blocks until the channel answers. The call is made on the main thread, so this must not run on it.
    override fun invoke(args: String?): String {
        if (args.isNullOrEmpty()) return BridgeResult.defaultErrorJson("action not found!")

        val callJson = buildCallJson(args)
        // An exception from SyncCallback is rethrown here, so a failed call surfaces as a thrown
        // RuntimeException whose message is the error JSON, not as a returned string.
        return runBlocking {
            invokeSync(callJson)
        }
    }

    /**
     * When bridge is null, notImplemented resumes the continuation with an exception, so the
     * blocked caller is released instead of waiting forever.
     */
    private suspend fun invokeSync(callJson: String): String = suspendCancellableCoroutine { continuation ->
        scope.launch(Dispatchers.Main) {
            bridge?.invokeMethod("callH5Plugin", callJson, SyncCallback(continuation))
                ?: SyncCallback(continuation).notImplemented()
        }
    }

    /**
     * plugin is copied, invoke becomes action, and params becomes the single element of
     * actionParams; e.g. {"plugin":"p","invoke":"a","params":{"k":1}} gives action a and
     * actionParams [{"k":1}]. Malformed args make JSON.parseObject throw before any channel call.
     */
    fun buildCallJson(args: String, callback: IUniAppCallback? = null): String {
        val jsonObject = JSON.parseObject(args)
        val selfObject = JSONObject()
        selfObject.put("plugin", jsonObject.getString("plugin"))
        selfObject.put("action", jsonObject.getString("invoke"))
        val actionParams = JSONArray()
        actionParams.add(jsonObject.getJSONObject("params"))
        selfObject.put("actionParams", actionParams)
        selfObject.put("actionDynamicParams", JSONArray())
        selfObject.put("caller", "")
        val allParams = JSONObject()
        // Flags that the caller expects a callback.
        if (callback != null) {
            allParams.put("_dscbstub", "1")
        }
        selfObject.put("allParams", allParams)
        return selfObject.toJSONString()
    }
    private class AsyncCallback(private val callback: IUniAppCallback?) : MethodChannel.Result {
        override fun success(result: Any?) {
            val strResult = result as? String
            if (strResult != null) {
                callback?.onResult(0, strResult)
            } else {
                callback?.onResult(-1, BridgeResult.errorJson("action not found!"))
            }
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            callback?.onResult(-1, BridgeResult.errorJsonWithCode(errorCode, errorMessage ?: ""))
        }

        override fun notImplemented() {
            callback?.onResult(-2, BridgeResult.defaultErrorJson("action not found!"))
        }
    }

    private class SyncCallback(private val continuation: CancellableContinuation<String>) : MethodChannel.Result {
        override fun success(result: Any?) {
            val strResult = result as? String
            if (strResult != null) {
                continuation.resume(strResult)
            } else {
                continuation.resumeWithException(RuntimeException(BridgeResult.errorJson("action not found!")))
            }
        }

        /**
         * Unlike AsyncCallback, the error code is dropped and only the message goes into the JSON.
         */
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            continuation.resumeWithException(RuntimeException(BridgeResult.errorJson(errorMessage ?: "")))
        }

        override fun notImplemented() {
            continuation.resumeWithException(RuntimeException(BridgeResult.errorJson("action not found!")))
        }
    }
}
