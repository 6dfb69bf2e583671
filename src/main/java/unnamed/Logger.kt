/*
 * Writes every message under one tag through android.util.Log. Levels map onto Log priorities, and
 * debug messages pass only after setDebug(true). init only logs the start, so calls made before it
 * still work.
 */
package unnamed

import android.content.Context
import android.util.Log

/**
 * The app's log, over android.util.Log.
 */
object Logger {
    private const val TAG = "StbApp"

    /**
     * CRITICAL and ERROR share Log.ERROR; only the name that reportException puts before the stack
     * trace tells them apart.
     */
    enum class Level(val priority: Int) {
        CRITICAL(Log.ERROR),
        ERROR(Log.ERROR),
        WARNING(Log.WARN)
    }

    /**
     * Volatile, so a setDebug call on one thread is seen by debug calls on any other.
     */
    @Volatile
    private var debugEnabled = false

    @JvmStatic
    fun init(context: Context, appName: String) {
        Log.i(TAG, "$appName (${context.packageName}) started")
    }

    @JvmStatic
    fun setDebug(enabled: Boolean) {
        debugEnabled = enabled
    }

    @JvmStatic
    @JvmOverloads
    fun log(message: String, level: Level? = null) {
        // With no level the message goes out at INFO.
        Log.println(level?.priority ?: Log.INFO, TAG, message)
    }

    @JvmStatic
    fun info(message: String) {
        Log.i(TAG, message)
    }

    @JvmStatic
    fun debug(message: String) {
        if (debugEnabled) {
            Log.d(TAG, message)
        }
    }

    @JvmStatic
    fun error(ex: Throwable, message: String) {
        Log.e(TAG, message, ex)
    }

    @JvmStatic
    @JvmOverloads
    fun logException(ex: Throwable, level: Level = Level.ERROR) {
        reportException(ex, level, TAG)
    }

    @JvmStatic
    fun reportException(ex: Throwable, level: Level, tag: String) {
        Log.println(level.priority, tag, "$level: " + Log.getStackTraceString(ex))
    }
}
