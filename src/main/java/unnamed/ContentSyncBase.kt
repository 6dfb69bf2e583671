package unnamed

import android.content.Context
import android.database.Cursor
import android.net.Uri
import androidx.preference.PreferenceManager
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import com.google.gson.Gson
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.weltarel.wolfy.tv.androidstb.feeds.FeedsUpdateWorker
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetailResponse
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedListRequestParams
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedListResponse

/**
 * What the home-screen syncs share: the portal server's feed API and the TV provider's rows.
 *
 * Feed API, under the portal address: `GET api/feeds` (the feed list) and `GET api/feeds/detail`
 * (one feed's items, by `id`), both with client_id, api_key, device, auth_key, device_uid and lang.
 */
open class ContentSyncBase(val context: Context) {

    private val gson = Gson()

    /** Feeds are enabled and the page has sent its auth key. */
    fun shouldSync(): Boolean = FeedsUpdateWorker.isFeedsEnabled(context) && authKey() != null

    /** The feed list. A response with an error code throws, as an unreachable API does. */
    suspend fun fetchFeeds(): List<Feed> {
        val response = get("api/feeds", FeedListResponse::class.java, null)
        return if (response.error == 0) response.feeds.orEmpty() else apiError(response.error, response.errorMessage)
    }

    /** One feed's items. A response with an error code throws, as an unreachable API does. */
    suspend fun fetchDetails(feed: Feed): List<FeedDetail> {
        val response = get("api/feeds/detail", FeedDetailResponse::class.java, feed.id)
        return if (response.error == 0) response.feed.orEmpty() else apiError(response.error, response.errorMessage)
    }

    fun <T> query(uri: Uri, projection: Array<String>?, mapper: (Cursor) -> T): ArrayList<T> {
        val result = ArrayList<T>()
        context.contentResolver.query(uri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                result.add(mapper(cursor))
            }
        }
        return result
    }

    /** This app's watch-next rows, or the one with [programId]. */
    open fun queryWatchNext(programId: Long?): ArrayList<WatchNextProgram> {
        val uri = programId?.let { TvContractCompat.buildWatchNextProgramUri(it) } ?: TvContractCompat.WatchNextPrograms.CONTENT_URI
        return query(uri, null) { WatchNextProgram.fromCursor(it) }
    }

    /** Deletes the watch-next rows whose content is no longer in [details]. */
    fun reconcile(uriBuilder: (Long) -> Uri, details: List<FeedDetail>) {
        val contentIds = details.map { it.formatUniqueContentId() }.toSet()
        queryWatchNext(null)
            .filter { it.contentId !in contentIds }
            .forEach { context.contentResolver.delete(uriBuilder(it.id), null, null) }
    }

    /** Deletes all watch-next rows of this app. */
    fun removeStale(uriBuilder: (Long) -> Uri) {
        queryWatchNext(null).forEach { context.contentResolver.delete(uriBuilder(it.id), null, null) }
    }

    /** The feed's poster aspect ("16:9", "3:2", "4:3", "1:1", "2:3"; 16:9 otherwise) as TvContractCompat's constant. */
    fun toAspectRatio(text: String): Int = when (text.trim().lowercase(Locale.ROOT).replace('x', ':').replace('_', ':')) {
        "3:2" -> TvContractCompat.PreviewPrograms.ASPECT_RATIO_3_2
        "4:3" -> TvContractCompat.PreviewPrograms.ASPECT_RATIO_4_3
        "1:1" -> TvContractCompat.PreviewPrograms.ASPECT_RATIO_1_1
        "2:3" -> TvContractCompat.PreviewPrograms.ASPECT_RATIO_2_3
        else -> TvContractCompat.PreviewPrograms.ASPECT_RATIO_16_9
    }

    private fun authKey(): String? =
        PreferenceManager.getDefaultSharedPreferences(context).getString(PortalBridge.AUTH_KEY, null)

    private fun apiError(error: Int, message: String?): Nothing =
        throw IOException("Feed API error $error: $message")

    /** The request values that every feed request sends; a feed's items add its id. */
    private fun requestParams(): FeedListRequestParams {
        val config = DeploymentConfig()
        return FeedListRequestParams(
            config.getFeedsClientId(), config.getFeedsApiKey(), DeviceInfo.getModel(), authKey(),
            DeviceInfo.getDeviceId(context), Locale.getDefault().language
        )
    }

    private suspend fun <T> get(path: String, type: Class<T>, id: Int?): T = withContext(Dispatchers.IO) {
        val params = requestParams()
        val uri = Uri.parse(TvDeviceHelper.getServerUrl(context) + path).buildUpon()
        listOf(
            "id" to id, "client_id" to params.clientId, "api_key" to params.apiKey, "device" to params.device,
            "auth_key" to params.authKey, "device_uid" to params.deviceUid, "lang" to params.lang
        ).forEach { (name, value) -> if (value != null) uri.appendQueryParameter(name, value.toString()) }
        val connection = URL(uri.build().toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("Feed API answered ${connection.responseCode}")
            }
            connection.inputStream.bufferedReader().use { gson.fromJson(it, type) }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT_MS = 15000
    }
}
