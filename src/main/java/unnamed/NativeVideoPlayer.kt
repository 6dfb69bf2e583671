/*
 * Plays a URL on the platform MediaPlayer and draws it on a SurfaceView that is added, centred, to
 * the frame at construction. The surface callback binds the display when the surface is created
 * and unbinds it when the surface is destroyed; loadUrl binds it only if the surface is already
 * valid. Player events become states for stateListener: 2 buffering, 3 ready, 4 playing, 5 ended
 * and 1 stopped. A prepared stream reports its tracks and then starts. setAreaSize and video size
 * changes both rerun setResizeMode, so the surface's layout follows the area; after release, calls
 * that need the player do nothing.
 */
package unnamed

import android.media.MediaPlayer
import android.net.Uri
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.AudioTrackListener
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.SubtitleTrackListener

/**
 * The platform MediaPlayer, drawing on a SurfaceView that it adds to the frame.
 */
class NativeVideoPlayer(
    private val frameLayout: FrameLayout,
    private val stateListener: VideoPlayer.PlayerStateListener
) : VideoPlayer {

    private val surfaceView = SurfaceView(frameLayout.context)
    /**
     * release sets this to null, and every method checks it, so calls made after release do
     * nothing.
     */
    private var mediaPlayer: MediaPlayer? = MediaPlayer()
    private var errorListener: ((String?) -> Unit)? = null
    private var audioTrackListener: AudioTrackListener? = null
    private var trackListener: SubtitleTrackListener? = null
    /**
     * Kept so that a video size change or an area change can reapply the last mode.
     */
    private var resizeMode = ExoVideoPlayer.RESIZE_MODE_FILL
    /**
     * MATCH_PARENT (negative) until setAreaSize runs; setResizeMode then measures the frame
     * instead.
     */
    private var areaWidth = ViewGroup.LayoutParams.MATCH_PARENT
    private var areaHeight = ViewGroup.LayoutParams.MATCH_PARENT

    init {
        // Centre gravity keeps the surface in the middle when setResizeMode makes it smaller or
        // larger than the frame.
        frameLayout.addView(surfaceView, FrameLayout.LayoutParams(areaWidth, areaHeight, Gravity.CENTER))
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // Binds a surface that is created after loadUrl, because loadUrl found no valid
                // surface to bind then.
                mediaPlayer?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Keeps the player from drawing on a surface that is about to go.
                mediaPlayer?.setDisplay(null)
            }
        })
        mediaPlayer?.apply {
            // Reports ready (3) first, then the tracks, then play() moves the state to playing
            // (4).
            setOnPreparedListener {
                stateListener.onStateChanged(3)
                reportTracks(it)
                play()
            }
            setOnInfoListener { _, what, _ ->
                when (what) {
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> stateListener.onStateChanged(2)
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> stateListener.onStateChanged(3)
                }
                // Returning false leaves the info marked as not handled.
                false
            }
            setOnCompletionListener { stateListener.onStateChanged(5) }
            // MediaPlayer errors carry codes only: they are reported as failures to retry
            setOnErrorListener { _, what, extra ->
                Logger.log("MediaPlayer error $what/$extra", Logger.Level.WARNING)
                errorListener?.invoke(null)
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            // A new video size changes the ratio that FIT works from.
            setOnVideoSizeChangedListener { _, _, _ -> setResizeMode(resizeMode) }
        }
    }

    override fun loadUrl(url: String, options: MediaItemOptions?) {
        mediaPlayer?.let {
            // reset puts the player back to idle from any state, so a new data source can be set.
            it.reset()
            try {
                it.setDataSource(frameLayout.context, Uri.parse(url))
                // Passes null when the surface is not valid yet; surfaceCreated binds it later.
                it.setDisplay(surfaceView.holder.takeIf { holder -> holder.surface.isValid })
                // Buffering (2) lasts until onPrepared reports ready.
                stateListener.onStateChanged(2)
                it.prepareAsync()
            } catch (e: Exception) {
                // setDataSource or prepareAsync can throw for a bad source; the failure reaches
                // errorListener as null, one to retry.
                Logger.logException(e, Logger.Level.WARNING)
                errorListener?.invoke(null)
            }
        }
    }

    override fun play() {
        mediaPlayer?.let {
            it.start()
            stateListener.onStateChanged(4)
        }
    }

    override fun pause() {
        mediaPlayer?.let {
            it.pause()
            stateListener.onStateChanged(3)
        }
    }

    override fun stop() {
        mediaPlayer?.let {
            it.stop()
            stateListener.onStateChanged(1)
        }
    }

    override fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        errorListener = null
        frameLayout.removeView(surfaceView)
    }

    override fun seekTo(positionMs: Long) {
        // MediaPlayer takes an Int of milliseconds, so the Long is narrowed with toInt.
        mediaPlayer?.seekTo(positionMs.toInt())
    }

    /** -1 once the player is released. */
    override fun getCurrentPosition(): Long = mediaPlayer?.currentPosition?.toLong() ?: -1L

    override fun isPlaying(): Boolean = mediaPlayer?.isPlaying ?: false

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    override fun setDurationListener(listener: (Long) -> Unit) {
        // Called once with the duration at the time of the call; the listener is not stored.
        mediaPlayer?.let { listener(it.duration.toLong()) }
    }

    /** Sizes the video inside the area that [setAreaSize] gave, as ExoVideoPlayer does on the screen. */
    override fun setResizeMode(resizeMode: String): String {
        val params = surfaceView.layoutParams as FrameLayout.LayoutParams
        val player = mediaPlayer
        // A non-positive area size (MATCH_PARENT) means the frame's measured size is used.
        val areaW = if (areaWidth > 0) areaWidth else frameLayout.width
        val areaH = if (areaHeight > 0) areaHeight else frameLayout.height
        // With no video size or no measured area, the surface just takes the area's own layout
        // sizes.
        if (player != null && player.videoWidth > 0 && player.videoHeight > 0 && areaW > 0 && areaH > 0) {
            val videoRatio = player.videoWidth.toFloat() / player.videoHeight
            when (resizeMode) {
                // FIT letterboxes. A 1920x1080 video (ratio 1.78) in a 1000x1000 area (ratio 1.0)
                // is wider, so the width is 1000 and the height is 1000 / 1.78 = 562.
                ExoVideoPlayer.RESIZE_MODE_FIT -> if (videoRatio > areaW.toFloat() / areaH) {
                    params.width = areaW
                    params.height = (areaW / videoRatio).toInt()
                } else {
                    params.height = areaH
                    params.width = (areaH * videoRatio).toInt()
                }
                ExoVideoPlayer.RESIZE_MODE_ZOOM -> {
                    // ZOOM doubles the area both ways, and centre gravity keeps the middle of the
                    // picture in view.
                    params.width = areaW * 2
                    params.height = areaH * 2
                }
                else -> {
                    // FILL and any unknown mode name stretch the surface over the whole area.
                    params.width = areaW
                    params.height = areaH
                }
            }
        } else {
            params.width = areaWidth
            params.height = areaHeight
        }
        params.gravity = Gravity.CENTER
        surfaceView.layoutParams = params
        // Stored even when no size could be computed, so the next size change applies the mode.
        this.resizeMode = resizeMode
        return resizeMode
    }

    override fun getResizeMode(): String = resizeMode

    override fun setAudioTrack(index: Int) {
        mediaPlayer?.selectTrack(index)
    }

    override fun setTextTrack(index: Int) {
        val player = mediaPlayer ?: return
        // A negative index deselects the timed-text track that is now selected, if there is one.
        if (index < 0) {
            val selected = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
            if (selected >= 0) {
                player.deselectTrack(selected)
            }
        } else {
            player.selectTrack(index)
        }
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackListener?) {
        audioTrackListener = listener
    }

    override fun setTrackListener(listener: SubtitleTrackListener?) {
        trackListener = listener
    }

    /** Sizes the area of the video. */
    fun setAreaSize(width: Int, height: Int) {
        areaWidth = width
        areaHeight = height
        setResizeMode(resizeMode)
    }

    private fun reportTracks(player: MediaPlayer) {
        // trackInfo can throw in a wrong player state; no tracks are reported then.
        val tracks = try {
            player.trackInfo
        } catch (e: RuntimeException) {
            return
        }
        // Indexes into trackInfo, which are the indexes selectTrack and setTextTrack take, each
        // paired with its track's language.
        val audio = tracks.indices.filter { tracks[it].trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO }
        val text = tracks.indices.filter { tracks[it].trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT }
        audioTrackListener?.onTracksAvailable(audio.map { tracks[it].language }, audio,
            player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO))
        trackListener?.onTracksAvailable(text.map { tracks[it].language }, text,
            player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT))
    }

    companion object {
        /** The resize modes this player handles. */
        fun getResizeModeNames(): Array<String> = arrayOf(
            ExoVideoPlayer.RESIZE_MODE_FIT,
            ExoVideoPlayer.RESIZE_MODE_ZOOM,
            ExoVideoPlayer.RESIZE_MODE_FILL
        )
    }
}
