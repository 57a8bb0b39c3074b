/*
 * Finds and installs a newer package for an app. It reads a JSON release record from the app's
 * folder in the storage data directory. For the given app id it returns the absolute path of the
 * first listed file whose file-name version is higher than the installed version code reported by
 * the SDK. installUniapp then gives that path to the SDK to release into the run path. All work
 * runs on the IO dispatcher.
 */
package app.uniapp

import android.content.Context
import io.dcloud.common.DHInterface.ICallBack
import io.dcloud.feature.sdk.DCUniMPSDK
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration
import java.io.File
import java.io.FileReader
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import storage.StorageUtils

object UniAppPackageManager {

    suspend fun hasNewVersion(context: Context, appId: String): String? = withContext(Dispatchers.IO) {
        val baseDir = StorageUtils.dataDirectory(context)
        val wgtInfoFile = File(baseDir, "UniApp/$appId/UniAppReleaseInfo.json")

        // With no release record there is nothing to install, so the result is null.
        if (!wgtInfoFile.exists()) return@withContext null

        val decoder = Gson()
        val wgtInfo = FileReader(wgtInfoFile).use { decoder.fromJson(it, ReleaseInfo::class.java) }
        // A null apps list, or no entry that matches and is newer, falls through to null.
        wgtInfo.apps?.forEach { item ->
            val wgtFileName = item.fileName
            if (item.appId == appId && !wgtFileName.isNullOrBlank()) {
                val isNewVersion = isNewerVersion(appId, wgtFileName)
                if (isNewVersion) return@withContext File(baseDir, "UniApp/$appId/$wgtFileName").absolutePath
            }
        }
        return@withContext null
    }

    // 比较 __UNI__XXX@1.2.3 中的版本号
    suspend fun isNewerVersion(appId: String, fileName: String): Boolean = withContext(Dispatchers.IO) {
        val splits = fileName.split('@').last().split('.')
        if (splits.size > 4) {
            val version = splits[4] ?: "0"
            val versionInfo = DCUniMPSDK.getInstance().getAppVersionInfo(appId)
            if (versionInfo != null) {
                // A non-numeric version or code makes toInt throw; the exception is printed and
                // the result is false.
                try {
                    val code = versionInfo.getString("code") ?: "0"
                    return@withContext version.toInt() > code.toInt()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return@withContext false
    }

    suspend fun installUniapp(appId: String, wgtPath: String, callback: ICallBack? = null) = withContext(Dispatchers.IO) {
        val config = UniMPReleaseConfiguration()
        config.wgtPath = wgtPath
        // The SDK's state and result reach the callback unchanged; with a null callback they are
        // dropped.
        DCUniMPSDK.getInstance().releaseWgtToRunPath(appId, config) { state, result -> notifyCallback(callback, state, result) }
    }

    private fun notifyCallback(callback: ICallBack?, state: Int, result: Any?) {
        if (callback != null) callback.onCallBack(state, result)
    }

}
