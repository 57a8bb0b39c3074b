/*
 * Wraps a risk SDK so the app can read a device token and show a captcha dialog. init sets up the
 * SDK on an IO coroutine, and until that succeeds getToken and the captcha call return null.
 * getToken returns the last cached token and starts a background refresh. Concurrent captcha
 * callers share one dialog: the first shows it, the others poll until it closes, and all of them
 * read the same result, which is also kept for consumePendingToken.
 */
package risk

import android.app.Dialog
import android.content.Context
import app.captcha.CaptchaDialog
import com.dx.mobile.risk.RiskSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume

object RiskManager {
    const val TAG = "RiskManager"
    const val APP_ID = "YOUR_RISK_APP_ID"

    private lateinit var sdk: RiskSdk
    private var initialized: Boolean = false
    private var token: String? = null
    private var pendingToken: String? = null
    private val syncing = AtomicBoolean(false)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val captchaInProgress = AtomicBoolean(false)
    private val captchaResult = AtomicReference<String?>(null)

    /**
     * Returns the token cached by an earlier sync, not the one this call starts, so the first call
     * after init can return null.
     */
    fun getToken(): String? {
        if (!initialized) {
            return null
        }
        syncToken()
        return token
    }

    /**
     * The compareAndSet gate lets one refresh run at a time; calls made while one is running are
     * dropped, not queued.
     */
    fun syncToken() {
        if (syncing.compareAndSet(false, true)) {
            scope.launch {
                try {
                    token = queryToken()
                } catch (_: Exception) {
                    // keep the previous token on failure
                } finally {
                    // Cleared in finally so that a failed query does not block later syncs.
                    syncing.set(false)
                }
            }
        }
    }

    private fun queryToken(): String? {
        return sdk.getRiskApp(APP_ID).token
    }

    fun init(context: Context) {
        if (initialized) {
            return
        }
        // Setup runs off the calling thread. Until it succeeds, getToken and the captcha call
        // return null.
        scope.launch(Dispatchers.IO) {
            try {
                sdk = RiskSdk.setupInstance(context.applicationContext)
                sdk.setAllowPrivacyList(64L)
                initialized = true
            } catch (_: Exception) {
                initialized = false
            }
        }
    }

    /**
     * Turns the dialog callbacks into a suspend call: a cancel resumes with null, and a "success"
     * event resumes with the token from args. The isActive checks stop a second callback from
     * resuming twice.
     */
    private suspend fun showDxCaptcha(context: Context): String? = suspendCancellableCoroutine { cont ->
        val dialog = CaptchaDialog(context, object : CaptchaDialog.CaptchaListener {
            override fun onCancelled(dialog: Dialog) {
                if (cont.isActive) {
                    cont.resume(null)
                }
            }

            override fun onEvent(dialog: Dialog, eventId: String?, args: Map<String, String>) {
                if ("success" == eventId) {
                    val token: String? = args["token"]
                    if (cont.isActive) {
                        cont.resume(token)
                    }
                    dialog.dismiss()
                }
            }
        })
        // 协程被取消时关闭弹窗
        cont.invokeOnCancellation {
            dialog.dismiss()
        }
        dialog.show()
    }

    suspend fun showDxCaptchaAndWaitForResult(context: Context): String? {
        if (!initialized) return null

        // Only the first caller shows the dialog; later callers go straight to the wait loop.
        if (captchaInProgress.compareAndSet(false, true)) {
            captchaResult.set(null)
            val result = try {
                showDxCaptcha(context)
            } catch (e: Throwable) {
                // Cleared before rethrowing so waiters stop polling and a later call can show the
                // dialog again.
                captchaInProgress.set(false)
                if (e is CancellationException) throw e
                null
            }
            pendingToken = result
            captchaResult.set(result)
            captchaInProgress.set(false)
        }

        // 循环等待弹窗挑战结果
        while (captchaInProgress.get()) {
            // Polls every 100 ms; waiters return the shared result once the first caller clears
            // the flag.
            withContext(Dispatchers.Default) {
                Thread.sleep(100)
            }
        }
        return captchaResult.get()
    }

    /**
     * Returns the last captcha token once; a second call returns null until another captcha
     * finishes.
     */
    fun consumePendingToken(): String? {
        val result = pendingToken
        pendingToken = null
        return result
    }
}
