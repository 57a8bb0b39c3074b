/*
 * Manages uni mini-program instances through the DCloud uni-MP SDK for the UniMpService interface.
 * init must run first; it initializes the SDK once, on the main thread, with the application
 * context. Opening first installs a newer package if UniAppPackageManager reports one. It then
 * opens the app if the SDK already has it; otherwise it copies a bundled .wgt from assets into the
 * cache directory, releases it to the run path and opens it. Each opened instance is stored in a
 * concurrent map that the show, hide, close and query methods read by key.
 */
package app.uniapp

import android.content.Context
import android.content.res.AssetManager
import io.dcloud.feature.sdk.DCSDKInitConfig
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.sdk.Interface.IUniMP
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MPImpl : UniMpService {

    companion object {

        val instance = MPImpl()

        const val DEFAULT_APP_ID = "__UNI__0000000"
    }


    var context: Context? = null

    /**
     * Keys are the instanceId from extraData's "common" object when present, otherwise the IUniMP
     * hashCode as a decimal string. The appId argument of the lookup methods is matched against
     * these keys, so an instance with hash 12345 is found only under "12345".
     */
    private val mpMap = ConcurrentHashMap<String, IUniMP>()

    private val sdk by lazy { DCUniMPSDK.getInstance() }

    override suspend fun getAppId(appId: String): String? = withContext(Dispatchers.IO) {
        mpMap[appId]?.appid
    }

    override suspend fun hideMp(appId: String): Boolean = withContext(Dispatchers.Main) {
        mpMap[appId]?.hideUniMP() == true
    }

    override suspend fun init(context: Context) {
        withContext(Dispatchers.Main) {
            // Returns early on repeat calls, so a later call never replaces the stored context or
            // the config.
            if (sdk.isInitialize) return@withContext
            // The application context is stored, so the reference is not tied to the caller's
            // Activity lifecycle.
            this@MPImpl.context = context.applicationContext
            val config = DCSDKInitConfig.Builder()
                .setCapsule(false)
                .setMenuDefFontSize("16px")
                .setMenuDefFontColor("#ff00ff")
                .setMenuDefFontWeight("normal")
                .setEnableBackground(true)
                .setUniMPFromRecents(false)
                .build()
            sdk.initialize(this@MPImpl.context, config)
        }
    }

    override suspend fun isRunning(appId: String): Boolean = withContext(Dispatchers.IO) {
        mpMap[appId]?.isRuning() == true
    }

    override suspend fun showMp(appId: String): Boolean = withContext(Dispatchers.Main) {
        mpMap[appId]?.showUniMP() == true
    }

    override suspend fun closeMp(appId: String): Boolean = withContext(Dispatchers.Main) {
        val closeResult = mpMap[appId]?.closeUniMP()
        // A null result (no entry) or false leaves the map untouched, and the method returns
        // false.
        if (closeResult == true) {
            mpMap.remove(appId)
        }
        closeResult == true
    }

    override suspend fun openMp(context: Context, appId: String): Boolean = withContext(Dispatchers.IO) {
        openMpInternal(context, appId, null, null)
    }

    override suspend fun getAppIds(): List<String> = withContext(Dispatchers.IO) {
        mpMap.map { it.value.appid }
    }

    override suspend fun openMpInternal(context: Context, appId: String, path: String?, extraData: JSONObject?): Boolean = withContext(Dispatchers.IO) {
        val newVersion = UniAppPackageManager.hasNewVersion(context, appId)
        // A non-blank version is installed before the existence check, so an already installed app
        // opens with the update applied.
        if (!newVersion.isNullOrBlank()) {
            UniAppPackageManager.installUniapp(appId, newVersion)
        }

        if (sdk.isExistsApp(appId)) {
            openUniMpInner(context, appId, path, extraData)
            return@withContext true
        }

        // Reached only when the SDK has no copy of the app; nothing opens if installation fails.
        val installSuccess = checkAndInstall(context, appId)
        if (installSuccess) {
            openUniMpInner(context, appId, path, extraData)
        }
        return@withContext installSuccess
    }



    suspend fun checkAndInstall(context: Context, appId: String): Boolean = withContext(Dispatchers.IO) {
        val assetManager = context.assets
        // Takes the first asset in assets/apps named "<appId>@...wgt"; null when there is none.
        val wgt = assetManager.list("apps")?.find { it.startsWith("$appId@") && it.endsWith(".wgt") }
        // A bundled package that is newer is installed even over an existing app. An older or
        // equal one is installed only if the app is absent. Otherwise the result is false.
        if (!wgt.isNullOrBlank() && UniAppPackageManager.isNewerVersion(appId, wgt)) {
            return@withContext installUniapp(context, assetManager, appId, wgt)
        } else if (!sdk.isExistsApp(appId) && wgt != null) {
            return@withContext installUniapp(context, assetManager, appId, wgt)
        }
        return@withContext false
    }

    private suspend fun installUniapp(context: Context, assetManager: AssetManager, appId: String, wgt: String): Boolean = withContext(Dispatchers.IO) {
        try {
            // Writing to the same cache name overwrites any earlier copy of that package.
            val wgtFile = File(context.cacheDir, wgt)
            assetManager.open("apps/$wgt").use { inputStream ->
                FileOutputStream(wgtFile).use { outputStream ->
                    val buffer = ByteArray(8192)
                    var read: Int
                    // 拷贝文件
                    while (inputStream.read(buffer).also { read = it } > 0) {
                        outputStream.write(buffer, 0, read)
                    }
                }
            }
            val releaseConfiguration = UniMPReleaseConfiguration()
            releaseConfiguration.wgtPath = wgtFile.absolutePath

            // Suspends until the SDK's release callback fires and returns its success as the
            // result.
            return@withContext suspendCancellableCoroutine { appCont ->

                sdk.releaseWgtToRunPath(appId, releaseConfiguration, object : IUniMPReleaseCallBack {
                    override fun onCallBack(code: Int, result: Any?) {
                        // The SDK reports a successful release with code 1.
                        appCont.resume(code == 1)
                    }

                })
            }
        } catch (e: Exception) {
            // Any failure while copying or setting up the release yields false instead of
            // propagating.
            e.printStackTrace()
            return@withContext false
        }
    }

    private suspend fun openUniMpInner(context: Context, appId: String, path: String?, extraData: JSONObject?) {
        withContext(Dispatchers.IO) {
            val openConfig = UniMPOpenConfiguration()
            path?.let { openConfig.path = it }
            extraData?.let {
                openConfig.extraData = it
            }
            // instanceId is null only when extraData is null, in which case the hash code becomes
            // the key.
            val instanceId = extraData?.getJSONObject("common")?.getString("instanceId")
            withContext(Dispatchers.Main) {
                delay(100)
                // An empty appId falls back to DEFAULT_APP_ID.
                val uniMP = sdk.openUniMP(context, appId.ifEmpty { DEFAULT_APP_ID }, openConfig)
                // Reusing an existing key replaces the earlier instance in the map.
                val key = instanceId ?: uniMP.hashCode().toString()
                mpMap[key] = uniMP
            }
        }
    }
}
