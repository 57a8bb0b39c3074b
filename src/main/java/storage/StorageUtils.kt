/*
 * Returns the app-private internal files folder that PathUtils builds its resource folder under.
 */
package storage

import android.content.Context
import java.io.File

object StorageUtils {
    /** The app's own data folder. */
    fun dataDirectory(context: Context): File = context.filesDir
}
