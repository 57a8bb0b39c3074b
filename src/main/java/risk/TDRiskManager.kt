/*
 * Keeps one TDOption. init builds it from the Dart side's arguments and stores it only after
 * FMAgent.init returns. verifyCaptcha lays per-call arguments over it, shows a CaptchaView in a
 * dialog and suspends until the captcha gives a result or is cancelled.
 */
package risk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import com.telriren.android.shell.FMAgent
import com.telriren.android.shell.TDOption
import com.telriren.captchalib.view.CaptchaView
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * The TD device-risk and captcha SDK: initialised with the partner code, app key and country the
 * Dart side passes; the captcha dialog and the device info need it initialised first.
 */
object TDRiskManager {
    private var option: TDOption? = null

    /**
     * A field falls back to base only when the argument is missing or is not a String; e.g. args
     * holding just appKey "k", over a base with partnerCode "p", give "p", "k" and the base's
     * country.
     */
    private fun optionOf(args: Map<String, Any>, base: TDOption? = null) = TDOption(
        args["partnerCode"] as? String ?: base?.partnerCode,
        args["appKey"] as? String ?: base?.appKey,
        args["country"] as? String ?: base?.country
    )

    fun init(context: Context, args: Map<String, Any>) {
        val next = optionOf(args)
        // The SDK throws on a blank partner code; the option is kept only once it accepted it.
        FMAgent.init(context.applicationContext, next)
        option = next
    }

    /**
     * Shows the captcha on the activity. Gives its result JSON, or null when it is cancelled or
     * the SDK is not initialised. Arguments given here override the ones from init.
     */
    suspend fun verifyCaptcha(activity: Activity, args: Map<String, Any>): String? {
        val current = option ?: return null
        return suspendCancellableCoroutine { cont ->
            val dialog = Dialog(activity)
            dialog.setContentView(CaptchaView(activity, optionOf(args, current)) { json ->
                if (cont.isActive) {
                    cont.resume(json)
                }
                dialog.dismiss()
            })
            dialog.setOnCancelListener {
                if (cont.isActive) {
                    cont.resume(null)
                }
            }
            cont.invokeOnCancellation {
                dialog.dismiss()
            }
            dialog.show()
        }
    }

    fun getDeviceInfo(): String? = FMAgent.getBlackBox()
}
