package unnamed

import android.content.ContentUris
import android.net.Uri
import android.content.Context
import androidx.tvprovider.media.tv.PreviewChannel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat
import ru.weltarel.wolfy.tv.androidstb.feeds.model.Feed
import ru.weltarel.wolfy.tv.androidstb.feeds.model.FeedDetail
import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent

/**
 * The full home-screen sync: a preview channel for each feed that is not "continue watching", with
 * the feed's items as its programs, then the watch-next row.
 */
class ContentSync(context: Context) : ContentSyncBase(context) {

    suspend fun sync() {
        if (!shouldSync()) {
            return
        }
        val channels = query(TvContractCompat.Channels.CONTENT_URI, null) { PreviewChannel.fromCursor(it) }
        var hasChannel = channels.isNotEmpty()
        for (feed in fetchFeeds().filter { it.isContinueWatching != 1 }) {
            // a channel is found again by the feed id kept as its internal provider id
            val channelId = channels.firstOrNull { it.internalProviderId == feed.id.toString() }?.id
                ?: createChannel(feed, hasChannel)
            hasChannel = true
            syncPrograms(channelId, fetchDetails(feed))
        }
        WatchNextSync(context).syncFeed()
    }

    /** The first channel of the app is made browsable; the user is asked for each further one. */
    private fun createChannel(feed: Feed, hasChannel: Boolean): Long {
        val channel = PreviewChannel.Builder()
            .setDisplayName(feed.name ?: "")
            .setAppLinkIntentUri(Uri.parse(DEFAULT_INTENT_URI))
            .setInternalProviderId(feed.id.toString())
            .build()
        val channelId = ContentUris.parseId(context.contentResolver.insert(TvContractCompat.Channels.CONTENT_URI, channel.toContentValues())!!)
        if (hasChannel) {
            EventBusHelper.post(ExtraChannelCreatedEvent(channelId))
        } else {
            TvContractCompat.requestChannelBrowsable(context, channelId)
        }
        return channelId
    }

    private fun syncPrograms(channelId: Long, details: List<FeedDetail>) {
        val programs = query(TvContractCompat.PreviewPrograms.CONTENT_URI, null) { PreviewProgram.fromCursor(it) }
            .filter { it.channelId == channelId }
        val contentIds = details.map { it.formatUniqueContentId() }
        programs.filter { it.contentId !in contentIds }
            .forEach { context.contentResolver.delete(TvContractCompat.buildPreviewProgramUri(it.id), null, null) }
        for (detail in details) {
            val existing = programs.firstOrNull { it.contentId == detail.formatUniqueContentId() }
            val builder = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(TvContractCompat.PreviewPrograms.TYPE_MOVIE)
                .setTitle(detail.contentName ?: "")
                .setDescription(detail.description)
                .setPosterArtUri(detail.posterUrl?.let { Uri.parse(it) })
                .setIntentUri(Uri.parse(detail.deeplink?.ifEmpty { null } ?: DEFAULT_INTENT_URI))
                .setInternalProviderId(detail.feedId.toString())
                .setContentId(detail.formatUniqueContentId())
                .setPosterAspectRatio(toAspectRatio(detail.posterAspectRatio ?: ""))
            val values = builder.build().toContentValues()
            if (existing != null) {
                context.contentResolver.update(TvContractCompat.buildPreviewProgramUri(existing.id), values, null, null)
            } else {
                context.contentResolver.insert(TvContractCompat.PreviewPrograms.CONTENT_URI, values)
            }
        }
    }

    companion object {
        private const val DEFAULT_INTENT_URI = "tvapp://"
    }
}
