/*
 * Keeps one active video player, chosen by a type string as a native, ExoPlayer-based or
 * LibVLC-based implementation, and routes playback, track, seek and layout calls to it.
 * selectPlayer decides which views are visible, builds or reuses the player and wires the
 * listeners into it. Error and position listeners are read when an event fires, while audio and
 * subtitle track listeners are handed to the player, so changes to those reach it only on the next
 * selectPlayer call. Player state changes pass through an internal listener that drives the
 * shutter callback before forwarding to the outer listener. Opens on the native player are
 * debounced on a timer and run on the main thread against a rebuilt player. Layout is either
 * custom bounds with a forced fill mode or a plain size with the stored aspect ratio mode.
 */
package unnamed

import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SubtitleView
import org.json.JSONArray
import ru.weltarel.wolfy.tv.androidstb.R
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque

class VideoPlayerController(
    private val videoViewsContainer: FrameLayout,
    private val surfaceFrameLayout: FrameLayout,
    private val videolanSurfaceView: SurfaceView,
    private val videolanSubtitleSurfaceView: SurfaceView,
    private val exoSubtitleView: SubtitleView,
    private val videoPlayerStateListener: VideoPlayer.PlayerStateListener,
    private val shutterVisibilityChangeListener: (Boolean) -> Unit,
) {
    companion object {
        /**
         * Resize mode name forced by setVideoBounds, used as the initial stored mode and returned
         * by getAspectRatioMode when there is no player.
         */
        private const val KEY_ASPECT_RATIO_MODE_FILL = "RESIZE_MODE_FILL"
    }

    /**
     * Used as the ExoVideoPlayer fallback callback; the message goes to whichever error listener
     * is set at that moment, or nowhere if it is null.
     */
    private fun reportUnsupported() {
        errorListener?.onError("media not supported")
    }

    private fun reportError(message: String?) {
        errorListener?.onError(message)
    }

    /**
     * Timer of the pending debounced open; replaced on each scheduleUri call and set back to null
     * once its posted work has run.
     */
    private var debounceTimer: Timer? = null

    /**
     * Read from a boolean app resource on each call and passed to each newly built ExoVideoPlayer.
     */
    private fun isTunnelingEnabled(): Boolean {
        return App.getInstance().resources.getBoolean(R.bool.player_configuration_flag_a)
    }

    /**
     * Read on every VLC selectPlayer call, including when an existing VlcVideoPlayer is kept.
     */
    private fun isDropLateFramesEnabled(): Boolean {
        return App.getInstance().resources.getBoolean(R.bool.player_configuration_flag_b)
    }

    private var errorListener: VideoPlayerEvents.ErrorListener? = null
    private var positionListener: VideoPlayerEvents.PositionListener? = null
    private var audioTrackListener: VideoPlayerEvents.AudioTrackListener? = null
    private var subtitleTrackListener: VideoPlayerEvents.SubtitleTrackListener? = null
    private var player: VideoPlayer? = null

    /**
     * True after setVideoBounds and false after setVideoSize; while true, setAspectRatioMode only
     * stores the mode. The four values below are stored by setVideoBounds.
     */
    private var customSizeActive = false
    private var marginLeft = 0
    private var marginTop = 0
    private var videoWidth = 0
    private var videoHeight = 0

    /**
     * Written by scheduleUri on the caller's thread and drained on the main thread, hence a
     * thread-safe deque; only its last element is ever opened.
     */
    private val pendingUris = LinkedBlockingDeque<String>()

    // Only the last URI queued within 500 ms is opened, on a freshly created player.
    private fun scheduleUri(uri: String) {
        debounceTimer?.let {
            it.cancel()
            it.purge()
        }
        // Buffering is reported through the internal listener at once, before the delay, so the
        // outer listener sees a loading state for the whole wait.
        stateListener.onStateChanged(Player.STATE_BUFFERING)
        pendingUris.addLast(uri)
        debounceTimer = Timer()
        // The timer thread only posts to the main looper, so the player rebuild and view changes
        // run on the UI thread. Example: three calls 100 ms apart each cancel the previous timer;
        // 500 ms after the third, only the third URI is opened and the two earlier ones are
        // cleared unopened.
        debounceTimer?.schedule(object : TimerTask() {
            override fun run() {
                var currentUri: String? = null
                val handler = Handler(Looper.getMainLooper())
                handler.post(Runnable {
                    if (pendingUris.size > 0) {
                        try {
                            // last throws when the deque is empty, for example if release cleared
                            // it between the size check and here; the catch logs it and currentUri
                            // stays null, so nothing opens.
                            currentUri = pendingUris.last
                            pendingUris.clear()
                        } catch (e: Exception) {
                            Logger.logException(e)
                        }
                    }
                    currentUri?.let {
                        // The player is rebuilt as the same type before loading, so each debounced
                        // open starts on a new instance.
                        recreatePlayer()
                        player?.loadUrl(it, null)
                        start()
                    }
                    // This is cleared only after the posted work runs, so a call that comes in
                    // before then still cancels this timer; cancelling ends the timer's thread.
                    debounceTimer?.cancel()
                    debounceTimer = null
                })
            }
        }, 500L)

    }

    fun setErrorListener(listener: VideoPlayerEvents.ErrorListener?) {
        errorListener = listener
    }

    fun setPositionListener(listener: VideoPlayerEvents.PositionListener?) {
        positionListener = listener
    }

    fun setSubtitleTrackListener(listener: VideoPlayerEvents.SubtitleTrackListener?) {
        subtitleTrackListener = listener
    }

    /**
     * Any type not matched below yields false and leaves the current player as it is, but the
     * listeners are still rewired at the end.
     */
    fun selectPlayer(playerType: String) {
        Log.i("Selected player:", playerType)
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(App.getInstance())
        val useVlcSurface = when (playerType) {
            "native" -> {
                // The native case releases any current player, native or not, so a new
                // NativeVideoPlayer is built on every native selection.
                if (player != null) {
                    player?.release()
                    player = null
                }
                surfaceFrameLayout.visibility = View.VISIBLE
                videolanSurfaceView.visibility = View.INVISIBLE
                videolanSubtitleSurfaceView.visibility = View.INVISIBLE
                exoSubtitleView.visibility = View.INVISIBLE
                if (player == null) {
                    player = NativeVideoPlayer(surfaceFrameLayout, stateListener)
                }
                false
            }
            "exoplayer" -> {
                // An existing ExoVideoPlayer is kept; only a player of a different type is
                // released.
                if (player != null && player !is ExoVideoPlayer) {
                    player?.release()
                    player = null
                }
                surfaceFrameLayout.visibility = View.INVISIBLE
                // Exo renders into the VLC surface view and shows its own subtitle view in place
                // of the VLC subtitle surface.
                videolanSurfaceView.visibility = View.VISIBLE
                videolanSubtitleSurfaceView.visibility = View.INVISIBLE
                exoSubtitleView.visibility = View.VISIBLE
                if (player == null) {
                    // Below Lollipop the extension renderer mode is forced off; otherwise it comes
                    // from preferences.
                    val extensionRendererMode = getExtensionRendererMode(sharedPrefs)
                    player = ExoVideoPlayer(
                        videolanSurfaceView,
                        exoSubtitleView,
                        stateListener,
                        extensionRendererMode,
                        isTunnelingEnabled(),
                        shutterVisibilityChangeListener
                    ).also { player ->
                        player.setFallbackListener { reportUnsupported() }
                    }
                }
                false
            }
            "libvlc", "libvlc_mediacodec" -> {
                true
            }
            else -> false
        }
        if (useVlcSurface) {
            // LibVLC is not used on KitKat and older; fall back to the native player.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // This recursion ends because "native" never sets useVlcSurface.
                selectPlayer("native")
                return
            }
            if (player != null && player !is VlcVideoPlayer) {
                player?.release()
                player = null
            }
            surfaceFrameLayout.visibility = View.INVISIBLE
            videolanSurfaceView.visibility = View.VISIBLE
            videolanSubtitleSurfaceView.visibility = View.VISIBLE
            exoSubtitleView.visibility = View.INVISIBLE
            // A new VlcVideoPlayer gets the subtitle listener here; the mediacodec, hardware
            // acceleration and late-frame settings after this block are applied on every call, to
            // new and reused players alike, so changed preferences take effect without a rebuild.
            if (player == null) {
                player = VlcVideoPlayer(videolanSurfaceView, videolanSubtitleSurfaceView, stateListener).also {
                    it.setTrackListener(subtitleTrackListener)
                }
            }
            (player as VlcVideoPlayer).setMediacodec(playerType == "libvlc_mediacodec")
            (player as VlcVideoPlayer).setHardwareAcceleration(getHardwareAccelerationSetting(sharedPrefs))
            (player as VlcVideoPlayer).setDropLateFrames(isDropLateFramesEnabled())
        }
        // The error lambda looks up errorListener only when an error fires, so setErrorListener
        // takes effect without reselecting; the audio and subtitle listeners are passed as they
        // are now.
        player?.setErrorListener { message ->
            reportError(message)
        }
        player?.setOnAudioTrackInfoListener(audioTrackListener)
        player?.setTrackListener(subtitleTrackListener)
    }

    /**
     * Shows the shutter on idle, hides it on end and then registers a duration listener that
     * forwards positions, converted with toInt, to the current position listener; every state,
     * these two included, is then forwarded to the outer listener.
     */
    private val stateListener = object : VideoPlayer.PlayerStateListener {
        override fun onStateChanged(state: Int) {
            when (state) {
                Player.STATE_IDLE -> shutterVisibilityChangeListener(true)
                Player.STATE_ENDED -> {
                    shutterVisibilityChangeListener(false)
                    player?.setDurationListener { pos ->
                        positionListener?.onPosition(pos.toInt())
                    }
                }
            }
            videoPlayerStateListener.onStateChanged(state)
        }
    }

    /**
     * Example: bounds (100, 50, 640, 360) with VLC put the container at margins 100 and 50 with
     * size 640x360, both surfaces at 0,0 inside it with the same size, and give VLC a 640x360
     * window; other players only get the container change, and native also gets the area size.
     */
    fun setVideoBounds(left: Int, top: Int, width: Int, height: Int) {
        marginLeft = left
        marginTop = top
        videoWidth = width
        videoHeight = height
        if (player is VlcVideoPlayer) {
            val lp = FrameLayout.LayoutParams(videoWidth, videoHeight)
            lp.leftMargin = left
            lp.topMargin = top
            val surfaceParams = FrameLayout.LayoutParams(videoWidth, videoHeight)
            surfaceParams.leftMargin = 0
            surfaceParams.topMargin = 0
            videoViewsContainer.layoutParams = lp
            videolanSurfaceView.layoutParams = surfaceParams
            videolanSubtitleSurfaceView.layoutParams = surfaceParams
            (player as VlcVideoPlayer).setWindowSize(videoWidth, videoHeight)
        } else {
            val lp = ViewGroup.MarginLayoutParams(videoWidth, videoHeight)
            lp.setMargins(left, top, 0, 0)
            val containerParams = FrameLayout.LayoutParams(lp)
            videoViewsContainer.layoutParams = containerParams
        }
        if (player is NativeVideoPlayer) {
            (player as NativeVideoPlayer).setAreaSize(videoWidth, videoHeight)
        }
        // Fill is forced while custom bounds are active, overriding the stored mode until
        // setVideoSize.
        customSizeActive = true
        player?.setResizeMode(KEY_ASPECT_RATIO_MODE_FILL)
    }

    fun open(uriString: String, options: MediaItemOptions?) {
        // Native playback goes through the 500 ms debounce and player rebuild, and the DRM options
        // are not passed on. Other players open right away with them.
        if (player is NativeVideoPlayer) {
            scheduleUri(uriString)
            return
        }
        player?.loadUrl(uriString, options)
        start()
    }

    /**
     * Last requested mode, kept even while custom bounds suppress it, so setVideoSize can reapply
     * it.
     */
    private var aspectRatioMode = KEY_ASPECT_RATIO_MODE_FILL

    fun setAspectRatioMode(aspectRatioMode: String) {
        this.aspectRatioMode = aspectRatioMode
        if (!customSizeActive) {
            player?.setResizeMode(aspectRatioMode)
        }
    }

    fun start() {
        player?.play()
    }

    fun stop() {
        player?.stop()
    }

    /**
     * Drops any margins and sizes the container, plus both surfaces for VLC, to width x height,
     * then ends custom-bounds mode and reapplies the stored aspect ratio mode.
     */
    fun setVideoSize(width: Int, height: Int) {
        val lp = ViewGroup.MarginLayoutParams(width, height)
        lp.setMargins(0, 0, 0, 0)
        val containerParams = FrameLayout.LayoutParams(lp)
        videoViewsContainer.layoutParams = containerParams
        if (player is VlcVideoPlayer) {
            videolanSurfaceView.layoutParams = FrameLayout.LayoutParams(lp)
            videolanSubtitleSurfaceView.layoutParams = FrameLayout.LayoutParams(lp)
            (player as VlcVideoPlayer).setWindowSize(width, height)
        } else if (player is NativeVideoPlayer) {
            (player as NativeVideoPlayer).setAreaSize(width, height)
        }
        customSizeActive = false
        player?.setResizeMode(aspectRatioMode)
    }

    fun reset() {
    }

    fun isActive(): Boolean = player != null

    fun getCurrentPosition(): Long {
        // Zero when no player is selected.
        return player?.currentPosition ?: 0
    }

    /**
     * Returns -1 when the preference was never stored.
     */
    fun getHardwareAccelerationSetting(sharedPrefs: SharedPreferences): Int {
        return sharedPrefs.getInt("hardware_acceleration", -1)
    }

    fun getExtensionRendererMode(sharedPrefs: SharedPreferences): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            sharedPrefs.getInt("exo_extension_renderer_mode",
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
        else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF
    }

    /**
     * An unknown player type gives an empty array.
     */
    fun getResizeModeNames(playerType: String): JSONArray {
        val result = JSONArray()
        when (playerType) {
            "native" -> {
                NativeVideoPlayer.getResizeModeNames().forEach {
                    result.put(it)
                }
            }
            "exoplayer" -> {
                ExoVideoPlayer.getResizeModeNames().forEach {
                    result.put(it)
                }
            }
            "libvlc", "libvlc_mediacodec" -> {
                VlcVideoPlayer.getResizeModeNames().forEach {
                    result.put(it)
                }
            }
        }
        return result
    }

    /**
     * Reports the player's current mode, which can differ from the stored aspectRatioMode while
     * custom bounds force fill.
     */
    fun getAspectRatioMode() : String {
        return player?.resizeMode ?: KEY_ASPECT_RATIO_MODE_FILL
    }

    fun isPlaying(): Boolean {
        return player?.isPlaying ?: false
    }

    fun pause() {
        player?.pause()
    }

    fun release() {
        // A pending debounced open is dropped, so nothing plays after release
        debounceTimer?.cancel()
        pendingUris.clear()
        player?.release()
    }

    /**
     * Maps the current player's class back to its type string, treating any class other than
     * native or VLC as exoplayer, then releases it and reselects that type; does nothing when no
     * player exists.
     */
    fun recreatePlayer() {
        player?.let {
            val playerType = if (it is NativeVideoPlayer) {
                "native"
            } else if (it is VlcVideoPlayer){
                if (it.isMediacodec()) "libvlc_mediacodec" else "libvlc"
            } else {
                "exoplayer"
            }
            player?.release()
            player = null
            selectPlayer(playerType)
        }
    }

    fun seekTo(offset: Long) {
        player?.seekTo(offset)
    }

    fun setAudioTrack(index: Int) {
        player?.setAudioTrack(index)
    }

    fun setSubtitleTrack(index: Int) {
        player?.setTextTrack(index)
    }

    fun setAudioTrackInfoListener(listener: VideoPlayerEvents.AudioTrackListener?) {
        audioTrackListener = listener
    }
}
