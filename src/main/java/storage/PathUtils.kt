/*
 * Only builds the absolute path; nothing here creates the folder, so whatever writes to it must
 * make it first.
 */
package storage

import android.content.Context
import java.io.File

object PathUtils {
    /** The folder mini-program packages are downloaded to (UniApp under the app's data folder). */
    fun getResourcePath(context: Context): String =
        File(StorageUtils.dataDirectory(context), "UniApp").absolutePath
}
