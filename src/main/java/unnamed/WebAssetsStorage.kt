package unnamed

import android.content.Context
import java.io.File

/**
 * The folder of the app's files that the portal's asset loader serves under
 * `https://appassets.androidplatform.net/<folder name>/`.
 */
object WebAssetsStorage {
    private const val DIRECTORY = "web_assets"

    /**
     * Creates the folder on every call if it is absent, so callers can write into it at once.
     */
    @JvmStatic
    fun getDirectory(context: Context): File = File(context.filesDir, DIRECTORY).apply { mkdirs() }
}
