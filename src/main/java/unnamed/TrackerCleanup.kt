package unnamed

/**
 * Cleanup that NetworkChangeTracker.unregister runs before it lets its callback go. The trackers keep
 * no other state, so it only notes that tracking stopped.
 */
class TrackerCleanup private constructor() : Runnable {

    override fun run() {
        Logger.debug("Network tracking stopped")
    }

    companion object {
        @JvmField
        val instance = TrackerCleanup()
    }
}
