/*
 * Exposes the AnalyticsSdk singleton through suspend functions, each switching to Dispatchers.IO
 * before calling it, so coroutine callers never run SDK work on their own thread. init copies an
 * AnalyticsConfig into a GrowingConfigBuilder and hands it to AnalyticsSdk.init. The other methods
 * reach the SDK only through AnalyticsSdk.getInstance(). trackCustomEvent turns a plain map into
 * event parameters through buildParams.
 */
package analytics

import android.app.Application
import analytics.config.AnalyticsSdk
import analytics.config.GrowingConfigBuilder
import event.EventParams
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import settings.AnalyticsConfig

class JDWrapper(private val application: Application) {

    suspend fun cleanLocation() = withContext(Dispatchers.IO) {
        AnalyticsSdk.getInstance().cleanLocation()
    }

    suspend fun cleanLoginUserId() = withContext(Dispatchers.IO) {
        AnalyticsSdk.getInstance().cleanLoginUserId()
    }

    suspend fun init(config: AnalyticsConfig) {
        return withContext(Dispatchers.IO) {
            try {
                GrowingConfigBuilder(config.projectId, config.urlScheme).run {
                    setDataCollectionServerHost(config.dataCollectionServerHost)
                    setDataSourceIdValue(config.dataSourceId)
                    setDataUploadInterval(config.dataUploadInterval)
                    setTrackingEnabled(config.isTrackingEnabled)
                    // channelName is optional, so setChannelName is called only when it is
                    // non-null.
                    config.channelName?.let {
                        setChannelName(it)
                    }
                    AnalyticsSdk.init(application, this)
                }
            } catch (ex: Exception) {
                // Initialization failures are ignored
            }
        }
    }

    /**
     * Lists go through putList unchanged, and every other value is turned into its string, so 3
     * becomes "3" while null stays null.
     */
    private fun buildParams(params: Map<String, Any?>): EventParams.Builder {
        return EventParams.Builder.create().apply {
            params.keys.forEach { key ->
                val param = params[key]
                if (param is List<*>) {
                    putList(key, param)
                } else {
                    put(key, param?.toString())
                }
            }
        }
    }

    suspend fun setDataCollectionEnabled(enabled: Boolean) = withContext(Dispatchers.IO) {
        AnalyticsSdk.getInstance().setDataCollectionEnabled(enabled)
    }

    suspend fun setLocation(latitude: Double, longitude: Double) = withContext(Dispatchers.IO) {
        AnalyticsSdk.getInstance().setLocation(latitude, longitude)
    }

    suspend fun setUserId(userId: String?) = withContext(Dispatchers.IO) {
        // Null, empty or whitespace-only ids return without reaching the SDK.
        if (!userId.isNullOrBlank()) {
            AnalyticsSdk.getInstance().setUserId(userId)
        }
    }

    suspend fun trackCustomEvent(eventName: String, params: Map<String, Any?>? = null) = withContext(Dispatchers.IO) {
        // A null map is sent as an empty parameter set.
        val eventParams = buildParams(params ?: emptyMap())
        AnalyticsSdk.getInstance().trackCustomEvent(eventName, eventParams)
    }

    companion object {
        /**
         * APP_PREFIX and APP_KEY_PREFIX both evaluate to "HU_APP_".
         */
        const val PREFIX = "HU_"
        const val APP_PREFIX = PREFIX + "APP_"
        const val APP_KEY_PREFIX = PREFIX + "APP_"
    }
}
