/*
 * Forwards split-rule calls to a SplitControllerDelegate, adding a Flow view of rule updates and a
 * fixed set of support statuses. getInstance builds the delegate from a Context, and
 * getSplitInfoList registers its listener only while the flow is being collected.
 */
package splitwindow

import android.app.Activity
import android.content.Context
import androidx.core.util.Consumer
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

class SplitControllerWrapper(private val delegate: SplitControllerDelegate) {

    companion object {
        private const val DEBUG = false

        // 创建SplitControllerWrapper的实例
        @JvmStatic
        fun getInstance(context: Context): SplitControllerWrapper {
            val delegate = SplitControllerDelegate.create(context)
            return SplitControllerWrapper(delegate)
        }
    }

    fun clearSplitRules() {
        delegate.clearSplitRules()
    }

    fun getSplitSupportStatus(): SplitSupportStatus {
        return delegate.getSplitSupportStatus()
    }

    fun resetRules() {
        delegate.resetRules()
    }

    fun registerCallback(callback: (SplitInfoCallbackArg) -> SplitRuleCallback) {
        delegate.registerCallback(callback)
    }

    fun getSplitInfoList(activity: Activity): Flow<List<SplitRule>> {
        return callbackFlow {
            // trySend never suspends; if the flow's buffer is full, the update is dropped rather
            // than blocking the delegate.
            val listener = Consumer<List<SplitRule>> {
                trySend(it)
            }

            // With Runnable::run as the executor, the listener runs on whichever thread the
            // delegate calls it from.
            delegate.addSplitListener(activity, Runnable::run, listener)

            // Runs when collection is cancelled or the flow closes, so the listener does not
            // outlive its collector.
            awaitClose {
                delegate.removeSplitListener(listener)
            }
        }
    }

    fun addSplitRule(rule: SplitRule, callback: SplitRuleCallback) {
        delegate.addSplitRule(rule, callback)
    }

    /**
     * The private constructor limits instances to the three constants, and with no equals override
     * they compare by reference.
     */
    class SplitSupportStatus private constructor(private val status: Int) {

        companion object {
            @JvmField
            val AVAILABLE = SplitSupportStatus(0)
            @JvmField
            val UNAVAILABLE = SplitSupportStatus(1)
            @JvmField
            val ERROR_SPLIT_PROPERTY_NOT_DECLARED = SplitSupportStatus(2)
        }

        override fun toString(): String {
            return when (status) {
                0 -> "SplitSupportStatus: AVAILABLE"
                1 -> "SplitSupportStatus: UNAVAILABLE"
                2 -> "SplitSupportStatus: ERROR_SPLIT_PROPERTY_NOT_DECLARED"
                else -> "UNKNOWN"
            }
        }
    }
}
