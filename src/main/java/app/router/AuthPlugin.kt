package app.router

import app.hna.HnaResponse as UniResults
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
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * description：登录鉴权
 */
class AuthPlugin(val scope: CoroutineScope) : UniPlugin {

    /**
     * Looked up once, when the plugin is constructed. If no plugin is found at that moment, it
     * stays null for good, and invokeLogin's login call then resumes with null and yields the
     * failure JSON.
     */
    val bridge: MethodChannel? = UniMpService.findPlugin(this)?.channel

    /**
     * Reports through the callback rather than a return value: -1 for empty args or no token, 1
     * with the success JSON, and -2 for an unknown invoke value. The call returns as soon as the
     * coroutine is launched.
     */
    override fun invokeAsync(
        args: String?, callback: IUniAppCallback?
    ) {
        // Null or empty args are rejected here, before parsing, with code -1.
        if (args.isNullOrEmpty()) {
            callback?.onResult(-1, UniResults.errorJson("登录失败"))
            return
        }
        // Malformed JSON or a missing "invoke" key throws from JSONObject/getString straight to
        // the caller, since nothing here catches it.
        val jsonObject = JSONObject(args)
        when (jsonObject.getString("invoke")) {
            ACTION_TO_LOGIN -> {
                // The path params.common.instanceId must exist; that id is used both to hide and
                // to reshow the mini program.
                val common = jsonObject.getJSONObject("params").getJSONObject("common")
                val appId = common.getString("instanceId")
                val mpImpl = MPImpl.instance
                scope.launch {
                    // The mini program is hidden before the login request and shown again only
                    // when a non-blank token comes back, so on failure it stays hidden.
                    mpImpl.hideMp(appId)
                    // Looked up afresh on each call instead of using the cached bridge field.
                    val plugin = UniMpService.findPlugin(this@AuthPlugin)

                    // Turns the channel callback into a value. Only a String success yields a
                    // token; error, notImplemented and a non-String result all resume with null,
                    // so every failure looks the same below.
                    val loginToken = suspendCoroutine<String?> {
                        // If the plugin or its channel is null, invokeMethod is skipped and the
                        // elvis branch resumes with null.
                        plugin?.channel?.invokeMethod("login", args, object : MethodChannel.Result {
                            override fun success(result: Any?) {
                                if (result is String) {
                                    it.resume(result)
                                } else {
                                    it.resume(null)
                                }
                            }

                            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                                it.resume(null)
                            }

                            override fun notImplemented() {
                                it.resume(null)
                            }
                        }) ?: it.resume(null)
                    }

                    // An empty or whitespace-only token such as " " counts as a failed login.
                    if (loginToken.isNullOrBlank()) {
                        callback?.onResult(-1, UniResults.errorJson("登陆失败"))
                    } else {
                        mpImpl.showMp(appId)
                        callback?.onResult(1, UniResults.successJson(loginToken))
                    }
                }
            }
            else -> {
                callback?.onResult(-2, UniResults.defaultErrorJson("action not found!"))
            }
        }
    }

    /**
     * Returns the same result JSON that invokeAsync passes to its callback, but blocks the calling
     * thread until the launched coroutine resumes invokeLogin.
     */
    override fun invoke(args: String?): String {

        // 阻塞等待协程写入结果；登录请求在主线程发出，故不可在主线程调用
        return runBlocking {
            invokeLogin(args)
        }
    }

    /**
     * The outer continuation is resumed exactly once on each path: empty args, unknown action, a
     * channel exception, or the final result.
     */
    private suspend fun invokeLogin(args: String?): String {
        return suspendCoroutine { continuation ->
            if (args.isNullOrEmpty()) {
                continuation.resume(UniResults.errorJson("登录失败"))
                return@suspendCoroutine
            }
            val jsonObject = JSONObject(args)
            when (jsonObject.getString("invoke")) {
                ACTION_TO_LOGIN -> {

                    val common = jsonObject.getJSONObject("params").getJSONObject("common")
                    val appId = common.getString("instanceId")
                    val mpImpl = MPImpl.instance
                    // Runs on the main dispatcher, so hideMp, the channel call and showMp all
                    // happen on the main thread.
                    scope.launch(Dispatchers.Main) {
                        mpImpl.hideMp(appId)
                        // 使用suspendCoroutine挂起协程，等待回调结束再继续后续操作
                        val loginToken = try {
                            suspendCoroutine<String?> {
                                bridge?.invokeMethod("login", args, object : MethodChannel.Result {
                                    override fun success(result: Any?) {
                                        if (result is String) {
                                            it.resume(result)
                                        } else {
                                            it.resume(null)
                                        }
                                    }

                                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                                        // Unlike invokeAsync, a channel error is thrown with its
                                        // message wrapped in error JSON, and it is caught just
                                        // below.
                                        it.resumeWithException(RuntimeException(UniResults.errorJson(errorMessage ?: "登录失败")))
                                    }

                                    override fun notImplemented() {
                                        it.resumeWithException(RuntimeException(UniResults.defaultErrorJson("Not Implemented")))
                                    }
                                }) ?: it.resume(null)
                            }
                        } catch (e: RuntimeException) {
                            // The channel's error reaches invokeLogin's caller, not this coroutine.
                            return@launch continuation.resumeWithException(e)
                        }

                        // A non-blank token gives success JSON and reshows the mini program; null
                        // or blank gives the failure JSON.
                        val result = if (loginToken.isNullOrBlank()) {
                            UniResults.errorJson("登录失败")
                        } else {
                            mpImpl.showMp(appId)
                            UniResults.successJson(loginToken)
                        }
                        continuation.resume(result)
                    }
                }
                else -> {
                    continuation.resume(UniResults.defaultErrorJson("action not found!"))
                }
            }
        }
    }

    companion object {
        const val PLUGIN_NAME = "AuthPlugin"
        /**
         * The only invoke value handled; every other value gets the "action not found!" result.
         */
        const val ACTION_TO_LOGIN = "toLogin"
    }
}
