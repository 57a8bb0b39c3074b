/*
 * Handles a login request from a uni-app mini program: it hides that mini-program instance, asks
 * the Flutter side to log in over a method channel, and shows the instance again once a successful
 * reply arrives. invokeAsync reports through an IUniAppCallback, while invoke blocks its caller
 * until a continuation-based result handler resumes it. Both paths accept only the toLogin action,
 * and both post the channel call to the main looper.
 */
package router

import android.os.Handler
import android.os.Looper
import android.util.Log
import app.hna.HnaResponse as UniResponse
import app.router.UniPlugin
import app.uniapp.MelrefenUniappPlugin
import app.uniapp.UniMPManager
import app.uniapp.UniMpService
import com.melrefen.app.uniapp.IUniAppCallback
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject

class AuthPlugin : UniPlugin {

    /**
     * Resolved once, at construction, and used only by invoke; invokeAsync looks the plugin up
     * again on each call.
     */
    val bridge: MethodChannel? = UniMpService.findPlugin(this)?.channel

    companion object {
        const val tag = "AuthPlugin"
        const val loginAction = "toLogin"

        // Sends the login request over the plugin's channel; must run on the main thread.
        fun startLogin(plugin: MelrefenUniappPlugin?, args: String?, mp: UniMPManager, instanceId: String, callback: IUniAppCallback?) {
            plugin?.channel?.invokeMethod("login", args, AuthLoginCallback(mp, instanceId, callback))
        }
    }

    /**
     * Maps the Flutter reply onto result codes for the uni-app callback: 0 for success, -1 for a
     * failed login and -2 when the channel has no handler.
     */
    private class AuthLoginCallback(private val manager: UniMPManager, private val instanceId: String, private val callback: IUniAppCallback?) : MethodChannel.Result {
        override fun success(data: Any?) {
            // Shows the instance again before the payload is checked, so a non-String reply also
            // brings it back.
            manager.showApp(instanceId)
            // Only a String payload is wrapped and reported as success; any other is a failed login.
            if (data is String) {
                callback?.onResult(0, UniResponse.successJson(data))
            } else {
                callback?.onResult(-1, UniResponse.errorJson("登录失败"))
            }
        }

        /**
         * The channel's error code and message are dropped; the caller only gets the fixed failure
         * message.
         */
        override fun error(errorCode: String, message: String?, data: Any?) {
            callback?.onResult(-1, UniResponse.errorJson("登录失败"))
        }

        override fun notImplemented() {
            callback?.onResult(-2, UniResponse.defaultErrorJson("Not Implemented"))
        }

    }

    /**
     * Blocking counterpart of AuthLoginCallback: it resumes the suspended invoke call with wrapped
     * JSON, or fails it with a RuntimeException whose message is the error JSON, which then
     * propagates out of runBlocking.
     */
    private class AuthLoginContinuationCallback(private val manager: UniMPManager, private val instanceId: String, private val continuation: Continuation<String>) : MethodChannel.Result {
        override fun success(data: Any?) {
            manager.showApp(instanceId)
            if (data is String) {
                continuation.resume(UniResponse.successJson(data))
            } else {
                continuation.resumeWithException(RuntimeException(UniResponse.errorJson("登录失败")))
            }
        }

        override fun error(errorCode: String, message: String?, data: Any?) {
            // Unlike the async path, the channel's message is kept when one is given.
            continuation.resumeWithException(RuntimeException(UniResponse.errorJson(message ?: "登录失败")))
        }

        override fun notImplemented() {
            continuation.resumeWithException(RuntimeException(UniResponse.defaultErrorJson("Not Implemented")))
        }

    }

    val mainHandler: Handler = Handler(Looper.getMainLooper())

    override fun invokeAsync(args: String?, callback: IUniAppCallback?) {
        Log.d(tag, "invokeAsync: args = $args; callback = $callback")
        // A null or empty request fails with code -1 before any parsing.
        if (args.isNullOrEmpty()) {
            callback?.onResult(-1, UniResponse.errorJson("登录失败"))
            return
        }
        // org.json throws JSONException on malformed input or a missing key, so a request such as
        // {"invoke":"toLogin","params":{}} fails here at the "common" lookup instead of reaching
        // the callback.
        val jsonObject = JSONObject(args!!)
        if (jsonObject.getString("invoke") == loginAction) {
            val instanceId = jsonObject.getJSONObject("params").getJSONObject("common").getString("instanceId")
            val mp = UniMPManager.getInstance()
            // Hidden before the channel call; the result handler's success method shows it again.
            mp.hideApp(instanceId)
            val plugin = UniMpService.findPlugin(this@AuthPlugin)
            // The channel is invoked on the main looper, while the hide above runs on the calling
            // thread.
            Handler(Looper.getMainLooper()).post {
                startLogin(plugin, args, mp, instanceId, callback)
            }
        } else {
            callback?.onResult(-2, UniResponse.defaultErrorJson("action not found!"))
        }
    }

    override fun invoke(args: String?): String {
        Log.d(tag, "invoke: args = $args")
        // runBlocking holds the calling thread until the continuation is resumed from the
        // main-thread channel reply.
        return runBlocking {
            suspendCoroutine<String> {
                if (args.isNullOrEmpty()) {
                    it.resume(UniResponse.errorJson("登录失败"))
                    return@suspendCoroutine
                }
                val jsonObject = JSONObject(args!!)
                if (jsonObject.getString("invoke") == loginAction) {
                    val instanceId =
                        jsonObject.getJSONObject("params").getJSONObject("common").getString(
                            "instanceId"
                        )
                    val mp = UniMPManager.getInstance()
                    mp.hideApp(instanceId)

                    // When bridge is null, notImplemented is called directly, so the blocked
                    // caller gets an exception instead of waiting.
                    mainHandler.post {
                        bridge?.invokeMethod("login", args, AuthLoginContinuationCallback(mp, instanceId, it))
                            ?: AuthLoginContinuationCallback(mp, instanceId, it).notImplemented()
                    }
                } else {
                    // Unknown actions resume normally with error JSON, so the caller gets a return
                    // value instead of an exception.
                    it.resume(UniResponse.defaultErrorJson("action not found!"))
                }
            }
        }
    }

}
