/*
 * Plays URLs through LibVLC. The first loadUrl creates the LibVLC instance and its MediaPlayer and
 * attaches both surfaces. The decoder flags from the setters are read in loadUrl and become
 * options of each new Media. LibVLC events become the PlayerStateListener states and also trigger
 * track reports. Resize modes work through LibVLC's aspect ratio and scale rather than through
 * view layout, and release tears everything down, so the next loadUrl builds a fresh player.
 */
package unnamed

import android.net.Uri
import android.view.SurfaceView
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.AudioTrackListener
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.SubtitleTrackListener

/**
 * LibVLC on the video and subtitle surfaces. The decoder settings (mediacodec, hardware
 * acceleration, late frames) apply to the media loaded after them.
 */
class VlcVideoPlayer(
    private val surface: SurfaceView,
    private val subtitleSurface: SurfaceView,
    private val stateListener: VideoPlayer.PlayerStateListener
) : VideoPlayer {

    private var mediacodec = false
    /**
     * With AUTOMATIC (-1), loadUrl leaves the Media's hardware decoder setting at LibVLC's
     * default.
     */
    private var hwAcceleration = HW_ACCELERATION_AUTOMATIC
    private var dropLateFrames = false
    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    private var errorListener: ((String?) -> Unit)? = null
    private var audioTrackListener: AudioTrackListener? = null
    private var trackListener: SubtitleTrackListener? = null
    private var resizeMode = ExoVideoPlayer.RESIZE_MODE_FILL
    /**
     * Zero until setWindowSize runs; FILL and player creation use the size only when both sides
     * are positive.
     */
    private var windowWidth = 0
    private var windowHeight = 0

    private val eventListener = object : MediaPlayer.EventListener {
        override fun onEvent(event: MediaPlayer.Event) {
            when (event.type) {
                // Playing reports the tracks because they are known once playback starts, and
                // ESAdded reports them again when a stream appears later.
                MediaPlayer.Event.Opening, MediaPlayer.Event.Buffering -> stateListener.onStateChanged(2)
                MediaPlayer.Event.Playing -> {
                    stateListener.onStateChanged(4)
                    reportTracks()
                }
                MediaPlayer.Event.Paused -> stateListener.onStateChanged(3)
                MediaPlayer.Event.Stopped -> stateListener.onStateChanged(1)
                MediaPlayer.Event.EndReached -> stateListener.onStateChanged(5)
                MediaPlayer.Event.ESAdded -> reportTracks()
                // LibVLC gives no reason: the failure is reported as one to retry
                MediaPlayer.Event.EncounteredError -> errorListener?.invoke(null)
            }
        }
    }

    /** Uses the MediaCodec decoders only. */
    fun setMediacodec(mediacodec: Boolean) {
        this.mediacodec = mediacodec
    }

    /** -1 automatic, 0 off, 1 decoding, 2 decoding and rendering. */
    fun setHardwareAcceleration(hwAcceleration: Int) {
        this.hwAcceleration = hwAcceleration
    }

    /** Drops late frames (weak devices). */
    fun setDropLateFrames(dropLateFrames: Boolean) {
        this.dropLateFrames = dropLateFrames
    }

    fun setWindowSize(width: Int, height: Int) {
        windowWidth = width
        windowHeight = height
        // Applied at once if a player exists; player() applies the stored size when it builds one
        // later.
        mediaPlayer?.vlcVout?.setWindowSize(width, height)
        setResizeMode(resizeMode)
    }

    fun isMediacodec(): Boolean = mediacodec

    /**
     * Builds LibVLC and the player on first use and returns the same player until release sets
     * both to null.
     */
    private fun player(): MediaPlayer = mediaPlayer ?: run {
        // Network caching of 1500 milliseconds, used for every stream of this instance.
        val vlc = LibVLC(surface.context.applicationContext, arrayListOf("--network-caching=1500"))
        libVlc = vlc
        MediaPlayer(vlc).also {
            it.vlcVout.setVideoView(surface)
            it.vlcVout.setSubtitlesView(subtitleSurface)
            // attachViews runs after both views are set, so the video and the subtitles each get
            // their surface.
            it.vlcVout.attachViews()
            if (windowWidth > 0 && windowHeight > 0) {
                it.vlcVout.setWindowSize(windowWidth, windowHeight)
            }
            it.setEventListener(eventListener)
            mediaPlayer = it
        }
    }

    override fun loadUrl(url: String, options: MediaItemOptions?) {
        // loadUrl is the only caller of player(), so play, pause and the other controls do nothing
        // before the first load.
        val player = player()
        val media = Media(libVlc, Uri.parse(url))
        // AUTOMATIC (-1), or any value outside 0 to 2, matches no branch and keeps LibVLC's
        // default.
        when (hwAcceleration) {
            HW_ACCELERATION_DISABLED -> media.setHWDecoderEnabled(false, false)
            HW_ACCELERATION_DECODING -> media.setHWDecoderEnabled(true, false)
            HW_ACCELERATION_FULL -> media.setHWDecoderEnabled(true, true)
        }
        if (mediacodec) {
            // Limits decoding to the MediaCodec NDK and JNI decoders, then none.
            media.addOption(":codec=mediacodec_ndk,mediacodec_jni,none")
        }
        if (dropLateFrames) {
            media.addOption(":drop-late-frames")
            media.addOption(":skip-frames")
        }
        player.media = media
        // Released as soon as it is set, because LibVLC's player keeps its own reference to the
        // media.
        media.release()
        // Reapplies the current mode to the newly loaded media.
        setResizeMode(resizeMode)
    }

    override fun play() {
        mediaPlayer?.play()
    }

    override fun pause() {
        mediaPlayer?.pause()
    }

    override fun stop() {
        mediaPlayer?.stop()
    }

    override fun release() {
        mediaPlayer?.let {
            // The listener is removed first, so the stop below reports no state. The views are
            // detached before the player and then LibVLC are released.
            it.setEventListener(null)
            it.stop()
            it.vlcVout.detachViews()
            it.release()
        }
        libVlc?.release()
        mediaPlayer = null
        libVlc = null
        errorListener = null
    }

    override fun seekTo(positionMs: Long) {
        // LibVLC's time is in milliseconds, like positionMs.
        mediaPlayer?.setTime(positionMs)
    }

    /**
     * -1 before the first load and after release.
     */
    override fun getCurrentPosition(): Long = mediaPlayer?.time ?: -1L

    override fun isPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    override fun setDurationListener(listener: (Long) -> Unit) {
        // Called once with the media length in milliseconds, and only if a player exists.
        mediaPlayer?.let { listener(it.length) }
    }

    override fun setResizeMode(resizeMode: String): String {
        mediaPlayer?.let {
            when (resizeMode) {
                ExoVideoPlayer.RESIZE_MODE_FILL -> {
                    // FILL forces the window's ratio, so a 1280x720 window gives "1280:720" and
                    // the picture is stretched over it. With no window size it uses the stream's
                    // own ratio.
                    it.aspectRatio = if (windowWidth > 0 && windowHeight > 0) "$windowWidth:$windowHeight" else null
                    // Scale 0 lets LibVLC fit the picture to the window.
                    it.scale = 0f
                }
                ExoVideoPlayer.RESIZE_MODE_ZOOM -> {
                    it.aspectRatio = null
                    // ZOOM keeps the stream's ratio and draws it at twice its size.
                    it.scale = 2f
                }
                else -> {
                    // FIT and any unknown mode name keep the stream's ratio, fitted to the window.
                    it.aspectRatio = null
                    it.scale = 0f
                }
            }
        }
        // Kept even without a player, so the next loadUrl applies it.
        this.resizeMode = resizeMode
        return resizeMode
    }

    override fun getResizeMode(): String = resizeMode

    override fun setAudioTrack(index: Int) {
        mediaPlayer?.setAudioTrack(index)
    }

    /** -1 turns the subtitles off, as in LibVLC. */
    override fun setTextTrack(index: Int) {
        mediaPlayer?.setSpuTrack(if (index < 0) -1 else index)
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackListener?) {
        audioTrackListener = listener
    }

    override fun setTrackListener(listener: SubtitleTrackListener?) {
        trackListener = listener
    }

    private fun reportTracks() {
        val player = mediaPlayer ?: return
        // The track arrays may be null; orEmpty turns that into empty lists. The ids are the
        // values that setAudioTrack and setTextTrack pass back to LibVLC.
        val audio = player.audioTracks.orEmpty()
        audioTrackListener?.onTracksAvailable(audio.map { it.name }, audio.map { it.id }, player.audioTrack)
        val subtitles = player.spuTracks.orEmpty()
        trackListener?.onTracksAvailable(subtitles.map { it.name }, subtitles.map { it.id }, player.spuTrack)
    }

    companion object {
        private const val HW_ACCELERATION_AUTOMATIC = -1
        private const val HW_ACCELERATION_DISABLED = 0
        private const val HW_ACCELERATION_DECODING = 1
        private const val HW_ACCELERATION_FULL = 2

        /** The resize modes this player handles. */
        fun getResizeModeNames(): Array<String> = arrayOf(
            ExoVideoPlayer.RESIZE_MODE_FIT,
            ExoVideoPlayer.RESIZE_MODE_ZOOM,
            ExoVideoPlayer.RESIZE_MODE_FILL
        )
    }
}
