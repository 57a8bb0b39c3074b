/*
 * Wraps a risk-control SDK in a process-wide singleton. initialize must run before any token or
 * captcha call, and refreshDxToken then fetches a device token synchronously.
 * showDxCaptchaAndWaitForResult shows a captcha dialog for only one caller at a time, guarded by
 * inProgress. Callers that arrive while it is open poll until the flag clears and share the value
 * stored in result. A successful captcha token is also kept in captchaToken until takeCaptchaToken
 * hands it out.
 */
package app.captcha

import android.app.Dialog
import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.dx.mobile.risk.RiskSdk
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object RiskManager {
    private const val TAG = "RiskManager"
    /**
     * Assigned only by initialize; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var riskSdk: RiskSdk
    private const val appKey = "YOUR_RISK_APP_KEY"
    /**
     * True while one caller owns the captcha dialog, so other callers wait rather than open a
     * second dialog.
     */
    val inProgress = AtomicBoolean(false)
    private val result = AtomicReference<String?>(null)
    private var captchaToken: String? = null
    /**
     * Returns the stored captcha token and clears it, so a second call returns null until another
     * captcha completes.
     */
    fun takeCaptchaToken(): String? {
        val token = captchaToken
        captchaToken = null
        return token
    }
    /**
     * Blocks the calling thread on the SDK, so callers should keep it off the main thread; the log
     * records the elapsed milliseconds and whether a token came back.
     */
    fun refreshDxToken():String {
        val startTime = SystemClock.elapsedRealtime()
        val token = riskSdk.getRiskApp(appKey).token
        Log.i(TAG, "===风控拦截，刷新DxToken:${SystemClock.elapsedRealtime() - startTime}ms, token: ${token != null}")
        return token
    }
    private var initialized = false
    /**
     * Repeat calls return early, so setupInstance runs once while initialized stays true.
     */
    fun initialize(application:Context){
        if (initialized){
            return
        }
        Log.i(TAG, "===风控拦截，初始化")
        riskSdk = RiskSdk.setupInstance(application)

         riskSdk.setAllowPrivacyList(64)
        initialized = true
    }

    /**
     * Resumes with the success event's "token" entry, or with null on cancel; the isActive checks
     * prevent a second resume, and cancelling the coroutine dismisses the dialog.
     */
    private suspend fun showCaptchaDialogAndWait(context: Context): String? = suspendCancellableCoroutine { continuation ->
        val dialog = CaptchaDialog(
            context,
            object : CaptchaDialog.CaptchaListener{
                override fun onEvent(dialog: Dialog, event: String?, map: MutableMap<String, String>) {
                    if ("success" == event) {
                        val token = map["token"]
                        if (continuation.isActive) {
                            continuation.resume(token)
                        }
                        dialog.dismiss()
                    }
                }

                override fun onCancelled(dialog: Dialog) {
                    if (continuation.isActive) {
                        continuation.resume(null)
                    }
                }
            }
        )

        continuation.invokeOnCancellation {
            dialog.dismiss()
        }

        dialog.show()
    }
    suspend fun showDxCaptchaAndWaitForResult(context: Context): String?{
        if (!initialized){
            Log.i(TAG, "===风控拦截，未初始化")
            return null
        }
        // 只发起一次
        if (inProgress.compareAndSet(false, true)) {
            Log.i(TAG, "===风控拦截，正在发起")
            result.set(null)
            var next: String? = null
            try {
                next = showCaptchaDialogAndWait(context)
                captchaToken = next
            } catch (e: Throwable) {
                inProgress.set(false)
                Log.w(TAG, "===风控拦截，发起异常", e)
                captchaToken = next
                // Cancellation is rethrown so the caller's coroutine still cancels; any other
                // error falls through with next left null.
                if (e is CancellationException) throw e
            }
            Log.w(TAG, "===风控拦截，next:${next != null}")
            result.set(next)
            inProgress.set(false)
        }
        Log.w(TAG, "===风控拦截，已有发起")
        // Every caller reaches this loop, including the one that showed the dialog; waiters sleep
        // 100 ms on Dispatchers.Default so the main thread is not blocked, then all read the
        // shared result.
        while(true){
            if(inProgress.get()){
                withContext(Dispatchers.Default){
                    Thread.sleep(100)
                }
                continue
            }
            Log.w(TAG, "===风控拦截，结果:${captchaToken != null}")
            return result.get()
        }

    }
    /**
     * Returns null rather than touching riskSdk before initialize has run.
     */
    fun getTokenIfInitialized(): String? {
        if (!initialized){
            return null
        }
        return refreshDxToken()
    }
}
