/*
 * Routes mini-program navigation requests to the matching operations. Each request is JSON holding
 * an "invoke" action name and params.common.instanceId. invokeAsync does the work in a coroutine
 * launched from scope and reports a numeric code plus a response string through the callback.
 * invoke blocks the caller until a coroutine on Main resumes it with the response string, and
 * routeAction holds the mapping from action to response for that path. goBack turns the Flutter
 * channel's callback-style reply into a suspend result and closes the instance only after the
 * channel reports success.
 */
package app.router

import app.hna.HnaResponse as UniResponse
import app.uniapp.MPImpl
import app.uniapp.UniMpService
import com.melrefen.app.uniapp.IUniAppCallback
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * 路由插件，负责小程序的导航相关功能。
 */
class RouterPlugin(private val scope: CoroutineScope) : UniPlugin {

    /**
     * These action names are matched against the "invoke" field. reloadApp, forward and redirect
     * are recognised but are only answered with a "not support yet!" error.
     */
    companion object {
        const val PLUGIN_NAME = "RouterPlugin"

        const val ACTION_HIDE_APP = "hideApp"
        const val ACTION_SHOW_APP = "showApp"
        const val ACTION_CLOSE_APP = "closeApp"
        const val ACTION_RELOAD_APP = "reloadApp"
        const val ACTION_FORWARD = "forward"
        const val ACTION_BACK = "back"
        const val ACTION_REDIRECT = "redirect"
    }

    /**
     * Parsing happens before anything is launched. The org.json getters throw JSONException when a
     * key is missing or the text is malformed, so that exception leaves invokeAsync instead of
     * reaching the callback.
     */
    override fun invokeAsync(args: String?, callback: IUniAppCallback?) {
        if (!args.isNullOrEmpty()) {
            val json = JSONObject(args)
            val action = json.getString("invoke")
            if (action.isNotEmpty()) {
                val params = json.getJSONObject("params")
                val common = params.getJSONObject("common")
                val instanceId = common.getString("instanceId")

                // invokeAsync returns before the callback fires. The first argument of onResult is
                // 0 for hide, show, close and back, -1 for recognised but unsupported actions, and
                // -2 for unknown ones.
                scope.launch {
                    when (action) {
                        ACTION_HIDE_APP -> {
                            callback?.onResult(
                                0,
                                UniResponse.successJson(MPImpl.instance.hideMp(instanceId))
                            )
                        }

                        ACTION_SHOW_APP -> {
                            callback?.onResult(
                                0,
                                UniResponse.successJson(MPImpl.instance.showMp(instanceId))
                            )
                        }

                        ACTION_CLOSE_APP -> {
                            callback?.onResult(
                                0,
                                UniResponse.successJson(MPImpl.instance.closeMp(instanceId))
                            )
                        }

                        ACTION_RELOAD_APP,
                        ACTION_FORWARD -> {
                            callback?.onResult(
                                -1,
                                UniResponse.errorJsonWithCode("-1", "not support yet!"),
                            )
                        }

                        // The outer code is 0 whatever goBack returns. A channel error or a
                        // missing channel shows up only inside the returned JSON.
                        ACTION_BACK -> {
                            val result = goBack(params, instanceId)
                            callback?.onResult(
                                0,
                                result,
                            )
                        }

                        ACTION_REDIRECT -> {
                            callback?.onResult(
                                -1,
                                UniResponse.errorJsonWithCode("-1", "not support yet!"),
                            )
                        }

                        else -> {
                            callback?.onResult(
                                -2,
                                UniResponse.defaultErrorJson("action not found!")
                            )
                        }
                    }
                }
            } else {
                // An empty action name gets code -1 and the unsupported message, not the -2
                // "action not found!" used for unrecognised names.
                callback?.onResult(
                    -1,
                    UniResponse.errorJsonWithCode("-1", "not support yet!")
                )
            }
        } else {
            // When there is no callback, an empty request is dropped without any report.
            when (callback) {
                null -> {}
                else -> {
                    callback?.onResult(
                        -1,
                        UniResponse.errorJsonWithCode("-1", "args is null or empty")
                    )
                }
            }
        }
    }

    /**
     * 阻塞等待协程写入的结果；操作在主线程执行，故不可在主线程调用。
     */
    override fun invoke(args: String?): String {
        // runBlocking holds the current thread until suspendCoroutine is resumed. Every branch
        // below resumes the continuation exactly once, either directly or from the launched
        // coroutine.
        return runBlocking {
            suspendCoroutine { continuation ->
                if (!args.isNullOrEmpty()) {
                    val json = JSONObject(args)
                    val action = json.getString("invoke")
                    if (action.isNotEmpty()) {
                        val params = json.getJSONObject("params")
                        val common = params.getJSONObject("common")
                        val instanceId = common.getString("instanceId")
                        // Dispatchers.Main replaces the dispatcher of scope, so routeAction, and
                        // through it the MPImpl calls and the channel call in goBack, runs on the
                        // main thread.
                        scope.launch(Dispatchers.Main) {
                            continuation.resume(routeAction(action, instanceId, params))
                        }
                    } else {
                        continuation.resume(UniResponse.errorJsonWithCode("-1", "not support yet!"))
                    }
                } else {
                    continuation.resume(UniResponse.errorJsonWithCode("-1", "args is null or empty"))
                }
            }
        }
    }

    /**
     * 路由到对应的操作。
     */
    private suspend fun routeAction(action: String, instanceId: String, params: JSONObject): String {
        // Returns only the response string with no numeric code. For example, "redirect" yields
        // the -1 unsupported error, and an unknown name yields the default error.
        return when (action) {
            ACTION_HIDE_APP -> UniResponse.successJson(MPImpl.instance.hideMp(instanceId))
            ACTION_SHOW_APP -> UniResponse.successJson(MPImpl.instance.showMp(instanceId))
            ACTION_CLOSE_APP -> UniResponse.successJson(MPImpl.instance.closeMp(instanceId))
            ACTION_RELOAD_APP, ACTION_FORWARD -> UniResponse.errorJsonWithCode("-1", "not support yet!")
            ACTION_BACK -> goBack(params, instanceId)
            ACTION_REDIRECT -> UniResponse.errorJsonWithCode("-1", "not support yet!")
            else -> UniResponse.defaultErrorJson("action not found!")
        }
    }

    /**
     * 通过通道发送返回请求，成功后关闭对应的小程序。
     */
    private suspend fun goBack(params: JSONObject, instanceId: String): String {
        // Suspends until one of the three Result methods resumes. If findPlugin or its channel is
        // null, the elvis fallback resumes at once with the "Not yet implemented" error.
        return suspendCoroutine { continuation ->
            UniMpService.findPlugin(this)?.channel?.invokeMethod(
                "goBackWithUniData",
                params.toString(),
                object : MethodChannel.Result {
                    // The reply value is ignored. closeMp is called from a new coroutine in scope
                    // because this callback cannot suspend, and the continuation resumes only
                    // after closeMp returns.
                    override fun success(result: Any?) {
                        scope.launch {
                            continuation.resume(UniResponse.successJson(MPImpl.instance.closeMp(instanceId)))
                        }
                    }

                    // The channel's error code is passed through unchanged, and a null message
                    // becomes an empty string.
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        continuation.resume(UniResponse.errorJsonWithCode(errorCode, errorMessage ?: ""))
                    }

                    override fun notImplemented() {
                        continuation.resume(UniResponse.errorJsonWithCode("-1", "Not yet implemented"))
                    }
                }
            ) ?: continuation.resume(UniResponse.errorJsonWithCode("-1", "Not yet implemented"))

        }
    }
}
