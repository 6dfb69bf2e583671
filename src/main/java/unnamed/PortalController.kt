package unnamed

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.MainScope
import org.json.JSONArray
import org.json.JSONObject
import ru.weltarel.wolfy.tv.androidstb.StbPlayer
import ru.weltarel.wolfy.tv.androidstb.util.events.ShowNetworkErrorMessageEvent

/**
 * Joins StbPlayer and the portal page. The app tells the page what happened by calling the page's
 * global function named after each method, with JSON-quoted arguments.
 */
class PortalController(private val portal: WebPortal, private val activity: StbPlayer) {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scope = MainScope()

    fun getPortal(): WebPortal = portal

    /** Runs the script on the main thread; a call from another thread is posted there. */
    fun executeJavascript(command: String) {
        // WebView calls must come from the main thread, so other threads post the script there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            portal.view.evaluateJavascript(command, null)
        } else {
            mainHandler.post { portal.view.evaluateJavascript(command, null) }
        }
    }

    /** The player whose controls the page's bridge runs. */
    fun attachPlayer(player: VideoPlayerController) {
        // The bridge reads this from the page's thread; a later call replaces the player.
        portal.bridge.player = player
    }

    fun bringToFront() {
        portal.view.bringToFront()
    }

    /** Runs [onUnavailable] when the portal server does not answer. */
    fun onResume(onUnavailable: () -> Unit) {
        // Only a negative answer acts; an available portal leads to nothing.
        TvDeviceHelper.checkAppAvailability(scope, activity) { available ->
            if (!available) {
                onUnavailable()
            }
        }
    }

    fun onBufferingStart() = callPage("onBufferingStart")

    fun onBufferingEnd() = callPage("onBufferingEnd")

    fun onVideoStopped() = callPage("onVideoStopped")

    fun onVideoRetry() = callPage("onVideoRetry")

    fun onVideoPosition(position: Int) = callPage("onVideoPosition", position)

    fun onVideoError(message: String) = callPage("onVideoError", message)

    /** The audio tracks. */
    fun onVideoInfo(names: List<String>, indexes: List<Int>, selected: Int) = callPage("onVideoInfo", names, indexes, selected)

    /** The subtitle tracks. */
    fun onVideoEvent(names: List<String>, indexes: List<Int>, selected: Int) = callPage("onVideoEvent", names, indexes, selected)

    fun onLongPress() = callPage("onLongPress")

    fun onNetworkLost() {
        // The page hears first, then the app shows its own network error message.
        callPage("onNetworkLost")
        EventBusHelper.post(ShowNetworkErrorMessageEvent())
    }

    fun onHdmiConnected() = callPage("onHdmiConnected")

    fun onHdmiDisconnected() = callPage("onHdmiDisconnected")

    fun onPause() = callPage("onPause")

    fun sendError(message: String, description: String) = callPage("sendError", message, description)

    private fun callPage(function: String, vararg args: Any) {
        // Strings are JSON-quoted and lists become JSON arrays: callPage("onVideoInfo",
        // listOf("en"), listOf(2), 2) runs onVideoInfo(["en"],[2],2); and no arguments give
        // onPause();.
        executeJavascript(args.joinToString(",", "$function(", ");") { arg ->
            when (arg) {
                is String -> JSONObject.quote(arg)
                is Collection<*> -> JSONArray(arg).toString()
                else -> arg.toString()
            }
        })
    }
}
