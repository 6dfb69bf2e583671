package unnamed

/**
 * Follows the player screen going to the background (the home button).
 */
interface BackgroundHelper {
    fun release()

    fun onUserLeave()
}
