/*
 * Declares the suspending counterpart of the host API, where every call is keyed by one string.
 * Its companion finds the plugin instance registered on a cached Flutter engine.
 */
package app.uniapp

import android.content.Context
import app.router.UniPlugin
import io.flutter.embedding.engine.FlutterEngineCache
import org.json.JSONObject

/**
 * The mini-program host: opened mini-programs are looked up by their instance id.
 */
interface UniMpService {

    suspend fun init(context: Context)

    suspend fun openMp(context: Context, appId: String): Boolean

    suspend fun openMpInternal(context: Context, appId: String, path: String?, extraData: JSONObject?): Boolean

    suspend fun getAppId(appId: String): String?

    suspend fun getAppIds(): List<String>

    suspend fun isRunning(appId: String): Boolean

    suspend fun showMp(appId: String): Boolean

    suspend fun hideMp(appId: String): Boolean

    suspend fun closeMp(appId: String): Boolean

    /**
     * findPlugin never reads caller. It returns null when no engine is cached under that key or
     * when the plugin is not in the engine's registry, because both lookups are null-safe and the
     * cast is nullable.
     */
    companion object {
        /**
         * The registered uniapp plugin, whose channel the mini-program plugins call Dart on: the
         * engine MainActivity caches as "melrefen" holds it in its plugin registry.
         */
        fun findPlugin(caller: UniPlugin): MelrefenUniappPlugin? =
            FlutterEngineCache.getInstance().get("melrefen")?.plugins
                ?.get(MelrefenUniappPlugin::class.java) as MelrefenUniappPlugin?
    }
}
