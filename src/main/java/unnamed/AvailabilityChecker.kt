package unnamed

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import ru.weltarel.wolfy.tv.androidstb.util.NetworkChangeTracker

/**
 * Asks a server whether it answers. It blocks: call it off the main thread.
 */
object AvailabilityChecker {
    private const val TIMEOUT_MS = 5000

    /** True when the server answers with a status below 500. */
    @JvmStatic
    fun isAvailable(context: Context, url: String): Boolean {
        if (!NetworkChangeTracker.isConnected(context)) {
            return false
        }
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.requestMethod = "HEAD"
            connection.responseCode < 500
        } catch (e: IOException) {
            Logger.info("Server $url is not available: ${e.message}")
            false
        } finally {
            connection.disconnect()
        }
    }
}
