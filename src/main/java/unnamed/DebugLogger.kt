package unnamed

/** A log handed in by the caller; the message is built only when it is written. */
interface DebugLogger {
    fun debug(message: () -> String)
}
