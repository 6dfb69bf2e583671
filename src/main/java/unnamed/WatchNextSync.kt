/*
 * Copies a "continue watching" feed into the Android TV Watch Next table through the TvContract
 * content provider. syncFeed returns early when shouldSync is false. Otherwise it takes the first
 * fetched feed whose isContinueWatching is 1; with no such feed it calls removeStale, and
 * otherwise it hands the feed and its fetched details to syncContinueWatching. That method calls
 * reconcile, then upsertDetails writes the first continueWatchingCount details, updating rows
 * whose content id already exists and inserting the rest. The synced flag is shared across calls
 * on the same instance.
 */
package unnamed

import android.content.Context
import android.net.Uri
import androidx.tvprovider.media.tv.TvContractCompat
import androidx.tvprovider.media.tv.WatchNextProgram
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail

class WatchNextSync(context: Context) : ContentSyncBase(context) {

    /**
     * Becomes true after the first upsert; after that, later syncFeed calls with a feed do neither
     * the upsert nor removeStale on this instance.
     */
    private var synced: Boolean = false

    private fun upsertDetails(details: List<FeedDetail>) {
        // Every following item gets an engagement time one millisecond older, so the feed order is kept
        var currentTimestamp = System.currentTimeMillis()
        for (detail in details) {
            val contentId = detail.formatUniqueContentId()
            // The Watch Next rows are queried again for each detail and matched on content id.
            val watchNextProgramToUpdate = queryWatchNext(null).firstOrNull { it.contentId == contentId }
            // A builder made from the existing program starts from its stored columns, so only the
            // fields set below change.
            val programBuilder = (if (watchNextProgramToUpdate != null) {
                WatchNextProgram.Builder(watchNextProgramToUpdate)
            } else {
                WatchNextProgram.Builder()
            })
                .setType(TvContractCompat.WatchNextPrograms.TYPE_MOVIE)
                .setWatchNextType(TvContractCompat.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(currentTimestamp)
            val title = detail.contentName
            if (title != null) {
                programBuilder.setTitle(title)
            }
            val description = detail.description
            if (description != null) {
                programBuilder.setDescription(description)
            }
            val posterUrl = detail.posterUrl
            if (posterUrl != null) {
                programBuilder.setPosterArtUri(Uri.parse(posterUrl))
            }
            val deeplink = detail.deeplink
            if (deeplink != null) {
                // An empty deeplink gets a fixed fallback URI; a null one sets no intent URI.
                if (deeplink.isNotEmpty()) {
                    programBuilder.setIntentUri(Uri.parse(deeplink))
                } else {
                    programBuilder.setIntentUri(Uri.parse("tvapp://"))
                }
            }
            val feedId = detail.feedId
            if (feedId != null) {
                // Stored as the decimal text of the toInt result.
                programBuilder.setInternalProviderId(feedId.toInt().toString())
            }
            programBuilder.setContentId(contentId)
            val posterAspectRatio = detail.posterAspectRatio
            if (posterAspectRatio != null) {
                programBuilder.setPosterAspectRatio(toAspectRatio(posterAspectRatio))
            }
            // Existing rows are updated through their row-id URI; the others are inserted into the
            // Watch Next table.
            if (watchNextProgramToUpdate != null) {
                context.contentResolver.update(
                    TvContractCompat.buildWatchNextProgramUri(watchNextProgramToUpdate.id),
                    programBuilder.build().toContentValues(),
                    null,
                    null
                )
            } else {
                context.contentResolver.insert(
                    TvContractCompat.WatchNextPrograms.CONTENT_URI,
                    programBuilder.build().toContentValues()
                )
            }
            currentTimestamp -= 1
        }
    }

    private fun syncContinueWatching(feed: Feed, details: List<FeedDetail>) {
        // A null count counts as zero, so nothing is upserted.
        val count = feed.continueWatchingCount ?: 0
        if (count > 0 && !synced) {
            // For example, count 3 with 5 details writes the first three, and the first one gets
            // the newest engagement time; reconcile receives all five.
            val continueWatchingList = details.take(count)
            reconcile(TvContractCompat::buildWatchNextProgramUri, details)
            upsertDetails(continueWatchingList)
            synced = true
        }
        // Reached when the count is zero or null and no earlier call has synced.
        if (!synced) {
            removeStale(TvContractCompat::buildWatchNextProgramUri)
        }
    }

    override fun queryWatchNext(programId: Long?): ArrayList<WatchNextProgram> {
        val contentUri = TvContractCompat.WatchNextPrograms.CONTENT_URI
        // Only _id and content_id are read, enough for matching on content id and building the
        // update URI.
        return query(contentUri, arrayOf("_id", "content_id")) { WatchNextProgram.fromCursor(it) }
    }

    suspend fun syncFeed() {
        if (!shouldSync()) {
            return
        }
        // Only the first feed whose isContinueWatching is 1 is used.
        val feed = fetchFeeds().firstOrNull { it.isContinueWatching == 1 }
        if (feed == null) {
            removeStale(TvContractCompat::buildWatchNextProgramUri)
        } else {
            syncContinueWatching(feed, fetchDetails(feed))
        }
    }
}
