package analytics

import android.app.Application
import settings.AnalyticsConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import kotlin.coroutines.EmptyCoroutineContext

/**
 * Analytics facade that forwards to [JDWrapper].
 * All public methods return immediately; work is dispatched to a coroutine scope.
 *
 * @param application The Android application context.
 */
class ApmAnalytics(application: Application) {

    /**
     * With no dispatcher in the context, launches run on Dispatchers.Default. The SupervisorJob
     * keeps one failed call from cancelling the scope, so later calls still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + EmptyCoroutineContext)
    private val engine = JDWrapper(application)

    /** The init call's coroutine; every later call waits for it before reaching the engine. */
    @Volatile
    private var initJob: Job? = null

    private fun launchAfterInit(block: suspend () -> Unit) = scope.launch {
        initJob?.join()
        block()
    }

    /**
     * Removes any stored location coordinates.
     */
    fun cleanLocation() {
        // Each call starts its own coroutine on a multi-threaded dispatcher; launchAfterInit waits
        // for init, so no call reaches the engine before initialization has completed.
        launchAfterInit { engine.cleanLocation() }
    }

    /**
     * Removes the stored logged-in user identifier.
     */
    fun cleanUserId() {
        launchAfterInit { engine.cleanLoginUserId() }
    }

    /**
     * Initializes the analytics engine with the given configuration.
     * @param config Analytics configuration.
     */
    fun init(config: AnalyticsConfig) {
        initJob = scope.launch { engine.init(config) }
    }

    /**
     * Logs a custom event with an optional attribute map.
     * @param eventName Name of the custom event.
     * @param attributesMap Optional key-value pairs describing the event.
     */
    fun logEvent(eventName: String, attributesMap: Map<String, Any?>? = null) {
        launchAfterInit {
            engine.trackCustomEvent(eventName, attributesMap)
        }
    }

    /**
     * Logs a custom event with a JSON string of attributes.
     * @param eventName Name of the custom event.
     * @param jsonEventAttributes JSON-formatted attribute string.
     */
    fun logJsonEvent(eventName: String, jsonEventAttributes: String? = null) {
        launchAfterInit {
            val attributes = withContext(Dispatchers.Default) {
                // A null string and a string that is not a JSON object both give null attributes.
                jsonEventAttributes?.let { parseToMap(it) }
            }
            engine.trackCustomEvent(eventName, attributes)
        }
    }

    /**
     * Enables or disables data collection at runtime.
     * @param enabled true to allow data collection, false to disable it.
     */
    fun setDataCollectionEnabled(enabled: Boolean) {
        launchAfterInit { engine.setDataCollectionEnabled(enabled) }
    }

    /**
     * Stores the current location coordinates.
     * @param latitude Latitude value.
     * @param longitude Longitude value.
     */
    fun setLocation(latitude: Double, longitude: Double) {
        launchAfterInit { engine.setLocation(latitude, longitude) }
    }

    /**
     * Stores the logged-in user identifier.
     * @param userId User identifier string.
     */
    fun setUserId(userId: String?) {
        launchAfterInit { engine.setUserId(userId) }
    }

    // Returns null when the string is not a valid JSON object.
    private fun parseToMap(jsonStr: String): Map<String, Any>? {
        // Any parse failure becomes null; for example "[1,2]" is valid JSON but not an object.
        val json = try { JSONObject(jsonStr) } catch (_: Exception) { null }
        return json?.let { jsonToMap(it) }
    }

    private fun jsonToMap(json: JSONObject): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // Values are copied as-is, so nested objects and arrays stay JSONObject or JSONArray, and
        // a JSON null is kept as JSONObject.NULL.
        json.keys().forEach { key ->
            json.opt(key)?.let { map[key] = it }
        }
        return map
    }
}
