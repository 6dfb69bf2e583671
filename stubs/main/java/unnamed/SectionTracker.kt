/*
 * Stand-in for the TV audience-analytics SDK, an outside service that is not available here: it
 * keeps the open sections in memory and logs them instead of reporting them to the analytics server.
 */
package unnamed

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object SectionTracker {
    private const val TAG = "SectionTracker"
    private val nextId = AtomicLong(1)
    private val openSections = ConcurrentHashMap<Long, String>()

    /** Opens a section and gives its track id (above zero). */
    @JvmStatic
    fun open(context: Context, event: String, section: String, params: String?, channel: String, version: Int): Long {
        val id = nextId.getAndIncrement()
        openSections[id] = "$event $section $channel"
        Log.i(TAG, "open $id: $event '$section' $channel v$version for ${context.packageName}")
        return id
    }

    @JvmStatic
    fun close(context: Context, trackId: Long) {
        Log.i(TAG, "close $trackId: ${openSections.remove(trackId)}")
    }
}
