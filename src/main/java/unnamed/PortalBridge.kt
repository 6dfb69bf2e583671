package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.speech.RecognizerIntent
import android.webkit.JavascriptInterface
import androidx.preference.PreferenceManager
import com.google.android.exoplayer2.util.Util
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import ru.weltarel.wolfy.tv.androidstb.util.events.AuthKeyUpdatedEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.BringToFrontRequestEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.ClearVideoViewBoundsRequestEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.ExitAppRequestEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.PortalInitializationCompleteEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPortalRebootEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SetBoundedVideoViewSizeRequestEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoAspectEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SetVideoPathEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.SetWebViewAlphaLevelEvent
import ru.weltarel.wolfy.tv.androidstb.util.events.StartSpeechRecognition
import ru.weltarel.wolfy.tv.androidstb.util.updater.AppUpdateNotifier

/**
 * The page's way into the app, `window.StbApp` in the portal. Each request posts its event; the
 * controls of the attached player run on the main thread (the page calls from its own thread). The
 * device calls (settings screens, store page, app review, persistent data as JSON text, CPU
 * frequency, home-screen settings, the meta string) and the update notice hand on to their helpers;
 * the calls that open a screen use the activity that the bridge belongs to.
 */
class PortalBridge(private val context: Context) {

    /**
     * Read from the page's thread; volatile so a newly attached player is seen there.
     */
    @Volatile
    var player: VideoPlayerController? = null

    @JavascriptInterface
    fun initializationComplete() {
        EventBusHelper.post(PortalInitializationCompleteEvent())
    }

    @JavascriptInterface
    fun play(url: String) {
        EventBusHelper.post(SetVideoPathEvent(url))
    }

    /** Plays a protected stream: [drmScheme] is "widevine", "playready", "clearkey" or a UUID. */
    @JavascriptInterface
    fun playWithDrm(url: String, drmScheme: String, licenseUrl: String?) {
        // Util.getDrmUuid gives null for an unknown scheme, and the stream is then loaded with no
        // DRM options.
        EventBusHelper.post(SetVideoPathEvent(url, Util.getDrmUuid(drmScheme)?.let { MediaItemOptions(it, licenseUrl) }))
    }

    @JavascriptInterface
    fun setAspectMode(mode: String) {
        EventBusHelper.post(SetVideoAspectEvent(mode))
    }

    @JavascriptInterface
    fun setVideoBounds(left: Int, top: Int, width: Int, height: Int) {
        EventBusHelper.post(SetBoundedVideoViewSizeRequestEvent(left, top, width, height))
    }

    @JavascriptInterface
    fun clearVideoBounds() {
        EventBusHelper.post(ClearVideoViewBoundsRequestEvent())
    }

    /** [layer] is "video" or "portal". */
    @JavascriptInterface
    fun bringToFront(layer: String) {
        // Anything but "video", in any letter case, brings the portal forward.
        val viewLayer = if (layer.equals("video", ignoreCase = true)) {
            BringToFrontRequestEvent.ViewLayer.VIDEO
        } else {
            BringToFrontRequestEvent.ViewLayer.PORTAL
        }
        EventBusHelper.post(BringToFrontRequestEvent(viewLayer))
    }

    @JavascriptInterface
    fun setAlphaLevel(alphaLevel: Float) {
        // The level is passed on unchecked.
        EventBusHelper.post(SetWebViewAlphaLevelEvent(alphaLevel))
    }

    @JavascriptInterface
    fun rebootPortal() {
        EventBusHelper.post(RequestPortalRebootEvent())
    }

    @JavascriptInterface
    fun exitApp() {
        EventBusHelper.post(ExitAppRequestEvent())
    }

    /** The results come back as `onSpeechResults('{"results":[...]}')`. */
    @JavascriptInterface
    fun startSpeechRecognition(language: String?) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Null or empty leaves the recognizer's default language.
        if (!language.isNullOrEmpty()) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
        }
        EventBusHelper.post(StartSpeechRecognition(intent))
    }

    /** Shows the app update notice; its Download action fetches [url]. */
    @JavascriptInterface
    fun showUpdateAvailable(url: String) {
        // Uses the context only, unlike the calls that open a screen.
        AppUpdateNotifier(context).showUpdateAvailable(url)
    }

    /** The key is kept for the feed requests. */
    @JavascriptInterface
    fun setAuthKey(authKey: String) {
        // apply() changes the in-memory preferences at once, so receivers of the event already
        // read the new key.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AUTH_KEY, authKey).apply()
        EventBusHelper.post(AuthKeyUpdatedEvent())
    }

    @JavascriptInterface
    fun pause() {
        withPlayer { it.pause() }
    }

    @JavascriptInterface
    fun resume() {
        withPlayer { it.start() }
    }

    @JavascriptInterface
    fun stop() {
        withPlayer { it.stop() }
    }

    @JavascriptInterface
    fun seekTo(positionMs: Long) {
        withPlayer { it.seekTo(positionMs) }
    }

    /**
     * 0, and false for isPlaying, while no player is attached.
     */
    @JavascriptInterface
    fun getPosition(): Long = withPlayer { it.getCurrentPosition() } ?: 0L

    @JavascriptInterface
    fun isPlaying(): Boolean = withPlayer { it.isPlaying() } ?: false

    @JavascriptInterface
    fun setAudioTrack(index: Int) {
        withPlayer { it.setAudioTrack(index) }
    }

    @JavascriptInterface
    fun setSubtitleTrack(index: Int) {
        withPlayer { it.setSubtitleTrack(index) }
    }

    /**
     * Null while no player is attached.
     */
    @JavascriptInterface
    fun getAspectMode(): String? = withPlayer { it.getAspectRatioMode() }

    /** The player type's resize modes, a JSON array. */
    @JavascriptInterface
    fun getDecoderNames(playerType: String): String = withPlayer { it.getResizeModeNames(playerType).toString() } ?: "[]"

    @JavascriptInterface
    fun openSettings() {
        TvDeviceHelper.openSettings(activity)
    }

    @JavascriptInterface
    fun openDateSettings() {
        TvDeviceHelper.openDateSettings(activity)
    }

    @JavascriptInterface
    fun openDisplaySettings() {
        TvDeviceHelper.openDisplaySettings(activity)
    }

    @JavascriptInterface
    fun openWifiSettings(forcePreOreo: Boolean) {
        TvDeviceHelper.openWifiSettings(activity, forcePreOreo)
    }

    @JavascriptInterface
    fun openStorePage() {
        TvDeviceHelper.openStorePage(activity)
    }

    /** Failures reach the page as `alert(...)`. */
    @JavascriptInterface
    fun requestAppReview() {
        TvDeviceHelper.requestAppReview(activity)
    }

    /** [json] is a JSON object's text. */
    @JavascriptInterface
    fun writePersistentData(json: String): Boolean = TvDeviceHelper.writePersistentData(JSONObject(json), context)

    /** A JSON object's text, "{}" when nothing is stored. */
    @JavascriptInterface
    fun readPersistentData(): String = TvDeviceHelper.readPersistentData(context).toString()

    /** Over the device's cores, in MHz; -1 when unknown. */
    @JavascriptInterface
    fun getAverageMaxCpuFreq(): Int = TvDeviceHelper.getAverageMaxCpuFreq(Runtime.getRuntime().availableProcessors())

    /**
     * These use the context only, so they need no Activity.
     */
    @JavascriptInterface
    fun hasHomeScreenSettings(): Boolean = TvDeviceHelper.hasHomeScreenSettings(context)

    @JavascriptInterface
    fun getMetaDataString(): String = TvDeviceHelper.getMetaDataString(context)

    /**
     * The bridge must be built with an Activity for the screen calls; any other context throws
     * ClassCastException here.
     */
    private val activity: Activity
        get() = context as Activity

    /**
     * The page's thread waits while the block runs on the main thread, so a getter can return the
     * player's answer; the result is null when no player is attached.
     */
    private fun <T> withPlayer(block: (VideoPlayerController) -> T): T? =
        runBlocking(Dispatchers.Main.immediate) { player?.let(block) }

    companion object {
        const val NAME = "StbApp"
        /**
         * Preference key of the auth key; readers must use this same constant.
         */
        const val AUTH_KEY = "portalAuthKey"
    }
}
