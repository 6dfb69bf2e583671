/*
 * Wraps an ExoPlayer built on the main looper and exposes it through the VideoPlayer interface:
 * loading a URL, play, pause, stop and seek, choosing audio and subtitle tracks, and sizing the
 * video surface. Most control calls are posted to the player's application looper, so they return
 * at once and run in the order they were made, while isPlaying and getCurrentPosition block on the
 * main dispatcher to read a value. Loading picks a media source from the shape of the URL. The
 * inner PlayerListener turns player events into state numbers, shutter visibility, subtitle cues
 * and error strings, and each time playback starts it sends track lists to the audio and subtitle
 * listeners. After release the player reference is null, so calls that need the player do nothing
 * or return defaults.
 */
package unnamed

import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLivePlaybackSpeedControl
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.ffmpeg.FfmpegLibrary
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory
import com.google.android.exoplayer2.source.BehindLiveWindowException
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.DefaultHlsDataSourceFactory
import com.google.android.exoplayer2.source.hls.DefaultHlsExtractorFactory
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.text.Cue
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.Assertions
import com.google.android.exoplayer2.util.MimeTypes
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer
import ru.weltarel.wolfy.tv.appcore.model.App
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.AudioTrackListener
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents.SubtitleTrackListener

/**
 * The constructor arguments are kept for the life of the object. The surface view receives the
 * frames and is resized by setResizeMode, extensionRendererMode and tunnelingEnabled are applied
 * once while the player is built, and the two listeners receive state numbers and shutter
 * visibility from PlayerListener.
 */
class ExoVideoPlayer(
    private val videoSurfaceView: SurfaceView,
    private val subtitleView: SubtitleView,
    private val videoPlayerStateListener: VideoPlayer.PlayerStateListener,
    private val extensionRendererMode: Int,
    private val tunnelingEnabled: Boolean,
    private val shutterVisibilityChangeListener: (Boolean) -> Unit
) : VideoPlayer {

    /**
     * Held so that release can remove the same instance that init added.
     */
    private var playerListener: PlayerListener? = null
    private var errorListener: ((String?) -> Unit)? = null
    private var fallbackListener: (() -> Unit)? = null
    private var audioTrackInfoListener: AudioTrackListener? = null
    private var trackListener: SubtitleTrackListener? = null
    private var player: SimpleExoPlayer? = null
    /**
     * These are the start point for every load: prepareSource applies playWhenReady and seeks to
     * this window and position before prepare. With these values each URL starts at window 0,
     * position 0 and plays as soon as it is ready.
     */
    private var windowIndex: Int = 0
    private var seekPosition: Long = 0
    private var playWhenReady = true
    /**
     * This is the full display size in pixels from the system resources, not the size of the
     * view's parent; setResizeMode sizes the surface against these values.
     */
    private val screenWidth = Resources.getSystem().displayMetrics.widthPixels
    private val screenHeight = Resources.getSystem().displayMetrics.heightPixels


    init {
        val app = App.getInstance()
        val trackSelectorFactory = AdaptiveTrackSelection.Factory()
        // Adaptive selection chooses among the video tracks. The parameters below prefer the
        // highest bitrate the device supports, and they still select tracks that exceed the
        // reported renderer capabilities rather than selecting none.
        val trackSelector = DefaultTrackSelector(app, trackSelectorFactory)
        trackSelector.setParameters(trackSelector
            .buildUponParameters()
            .setExceedRendererCapabilitiesIfNecessary(true)
            .setForceLowestBitrate(false)
            .setForceHighestSupportedBitrate(true)
            .setTunnelingEnabled(tunnelingEnabled)
            .build())

        val rendererFactory = DefaultRenderersFactory(app)
        // The extension mode decides whether extension renderers such as FFmpeg are used, and
        // whether they come before or after the platform ones. Decoder fallback lets a renderer
        // try another decoder when the first one fails to initialise.
        rendererFactory.setExtensionRendererMode(extensionRendererMode)
        rendererFactory.setEnableDecoderFallback(true)

        val speedControlBuilder = DefaultLivePlaybackSpeedControl.Builder()
        // On models matched by isLimitedModel both fallback speeds are 1, so live catch-up cannot
        // speed up or slow down playback when the stream states no speed range.
        if(isLimitedModel()) {
            speedControlBuilder.setFallbackMinPlaybackSpeed(1f)
                .setFallbackMaxPlaybackSpeed(1f)
        }

        val builder = SimpleExoPlayer.Builder(app,rendererFactory)
            .setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            .setTrackSelector(trackSelector)
            .setLoadControl(DefaultLoadControl())
            .setBandwidthMeter(DefaultBandwidthMeter.getSingletonInstance(App.getInstance()))
            .setLooper(Looper.getMainLooper())
            .setLivePlaybackSpeedControl(speedControlBuilder.build())

        player = builder.build()

        val surfaceHolder: SurfaceHolder = videoSurfaceView.holder
        // The surface is attached now if it already exists, otherwise when surfaceCreated fires;
        // surfaceChanged and surfaceDestroyed do nothing.
        if (surfaceHolder.surface.isValid) {
            player?.setVideoSurface(surfaceHolder.surface)
        } else {
            surfaceHolder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(holder: SurfaceHolder) {
                    player?.setVideoSurface(holder.surface)
                }

                override fun surfaceChanged(holder: SurfaceHolder, format: Int,
                                            width: Int, height: Int) {
                }

                override fun surfaceDestroyed(holder: SurfaceHolder) {
                }
            })
        }

        playerListener = PlayerListener()
        player?.addListener(playerListener)
    }


    /**
     * This needs currentMappedTrackInfo, so tracks must already be known; checkNotNull throws
     * otherwise, unlike selectTextTrack, which does nothing in that case. For each audio renderer
     * with at least one group it drops earlier overrides, enables the renderer and selects track 0
     * of groupIndex. groupIndex is a group index as reported by reportTracks, not a position in
     * the name list.
     */
    private fun selectAudioTrack(exoPlayer: SimpleExoPlayer, groupIndex: Int) {
        val selector = exoPlayer.trackSelector as DefaultTrackSelector
        val mappedTrackInfo = Assertions.checkNotNull(selector.currentMappedTrackInfo)
        val parameters: DefaultTrackSelector.Parameters = selector.parameters
        val builder: DefaultTrackSelector.ParametersBuilder = parameters.buildUpon()
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
                if (groups.length > 0) {
                    builder.clearSelectionOverrides(rendererIndex).setRendererDisabled(rendererIndex, false)
                    val override = DefaultTrackSelector.SelectionOverride(groupIndex, 0)
                    builder.setSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex),
                            override)
                }
            }
        }
        // setParameters triggers a new track selection, which applies the override to the running
        // playback.
        selector.setParameters(builder)
    }

    /**
     * The call is posted rather than run inline, so the selector is changed on the player's looper
     * and after any calls posted earlier.
     */
    override fun setAudioTrack(groupIndex: Int) {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                selectAudioTrack(exoPlayer,groupIndex)
            }
        }
    }

    /**
     * A negative groupIndex turns subtitles off by disabling every text renderer; any other value
     * enables each text renderer with track 0 of that group. Before tracks are known the call has
     * no effect.
     */
    private fun selectTextTrack(exoPlayer: SimpleExoPlayer, groupIndex: Int) {
        val selector = exoPlayer.trackSelector as DefaultTrackSelector
        if (selector.currentMappedTrackInfo != null) {
            val mappedTrackInfo = Assertions.checkNotNull(selector.currentMappedTrackInfo)

            // Obtain the current parameters for modification.
            val parameters: DefaultTrackSelector.Parameters = selector.parameters

            // Create a ParametersBuilder that can be used to modify the existing parameters.
            val builder: DefaultTrackSelector.ParametersBuilder = parameters.buildUpon()
            for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
                if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                    builder.clearSelectionOverrides(rendererIndex)
                    if (groupIndex < 0) {
                        builder.setRendererDisabled(rendererIndex, true)
                    } else {
                        // Enable the track renderer and set a selection override for the given track.
                        builder.setRendererDisabled(rendererIndex, false)
                        val override = DefaultTrackSelector.SelectionOverride(groupIndex, 0)
                        builder.setSelectionOverride(rendererIndex,
                                mappedTrackInfo.getTrackGroups(rendererIndex), override)
                    }
                }
            }
            selector.setParameters(builder)
        }
    }

    override fun setTextTrack(groupIndex: Int) {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                selectTextTrack(exoPlayer, groupIndex)
            }
        }
    }


    /**
     * This runs only through scheduleTrackUpdate after playback starts, when mapped track info
     * exists. A track is listed only when its support is C.FORMAT_HANDLED, and the index list
     * holds each track's group, in step with the name list. For example, audio group A with one
     * track and group B with two tracks give the names [a, b1, b2] and the indexes [0, 1, 1].
     */
    private fun reportTracks(exoPlayer: SimpleExoPlayer, videoPlayer: ExoVideoPlayer) {
        val selector = exoPlayer.trackSelector as DefaultTrackSelector
        val mappedTrackInfo = Assertions.checkNotNull(selector.currentMappedTrackInfo)

        val parameters: DefaultTrackSelector.Parameters = selector.parameters
        val availableAudioTracks: MutableList<String> = ArrayList()
        val availableAudioTrackIndexes: MutableList<Int> = ArrayList()
        var selectedAudioTrack = 0
        var selectedTextTrack: Int = 0
        for (rendererIndex in 0 until mappedTrackInfo.rendererCount) {
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_AUDIO) {
                val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
                val override: DefaultTrackSelector.SelectionOverride? = parameters.getSelectionOverride(rendererIndex, groups)
                val groupCount: Int = groups.length

                // Collect the names of all handled tracks of every group.
                for (groupIndex in 0 until groupCount) {
                    val group: TrackGroup = groups[groupIndex]
                    val trackCount: Int = group.length
                    for (trackIndex in 0 until trackCount) {
                        val format: Format = group.getFormat(trackIndex)
                        val formatter = DefaultTrackNameProvider(App.getInstance().resources)
                        val name = formatter.getTrackName(format)
                        if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                            availableAudioTracks.add(name)
                            availableAudioTrackIndexes.add(groupIndex)
                        }
                    }
                }
                // With several audio renderers, the last one that has an override decides the
                // reported selection; without any override 0 is reported.
                if (override != null) {
                    selectedAudioTrack = override.groupIndex
                }
            }
            if (mappedTrackInfo.getRendererType(rendererIndex) == C.TRACK_TYPE_TEXT) {
                val availableTextTracks: MutableList<String> = ArrayList()
                val availableTextTrackIndexes: MutableList<Int> = ArrayList()
                val groups = mappedTrackInfo.getTrackGroups(rendererIndex)
                val override: DefaultTrackSelector.SelectionOverride? = parameters.getSelectionOverride(rendererIndex, groups)
                val groupCount: Int = groups.length

                // Collect the names of all handled tracks of every group.
                for (groupIndex in 0 until groupCount) {
                    val trackCount: Int = groups[groupIndex].length
                    for (trackIndex in 0 until trackCount) {
                        val format: Format = groups[groupIndex].getFormat(trackIndex)
                        val formatter = DefaultTrackNameProvider(App.getInstance().resources)
                        val name = formatter.getTrackName(format)
                        if (mappedTrackInfo.getTrackSupport(rendererIndex, groupIndex, trackIndex) == C.FORMAT_HANDLED) {
                            availableTextTracks.add(name)
                            availableTextTrackIndexes.add(groupIndex)
                        }
                    }
                }
                // The text listener is called once for each text renderer. The audio listener is
                // called once at the end with the tracks gathered from every audio renderer. Turned
                // off subtitles are reported as -1.
                selectedTextTrack = if (parameters.getRendererDisabled(rendererIndex)) -1 else override?.groupIndex ?: 0
                videoPlayer.trackListener?.onTracksAvailable(availableTextTracks, availableTextTrackIndexes, selectedTextTrack)
            }
        }
        videoPlayer.audioTrackInfoListener?.onTracksAvailable(availableAudioTracks, availableAudioTrackIndexes, selectedAudioTrack)
    }

    /**
     * On the main thread, Dispatchers.Main.immediate runs the block at once. From another thread
     * the caller blocks until the main thread reads the value. After release it returns false.
     */
    override fun isPlaying(): Boolean {
        return runBlocking(Dispatchers.Main.immediate) {
            player?.isPlaying ?: false
        }
    }

    /**
     * This runs on every loadUrl, so a missing FFmpeg library posts one error event to the server
     * per load; loading continues either way.
     */
    private fun checkFfmpegLibrary() {
        if (!FfmpegLibrary.isAvailable()) {
            EventBusHelper.post(SendErrorMessageToServer(
                "Exoplayer audio decoder capabilities limited", "Failed to load ffmpeg ffmpegJNI library"))
        }
    }

    /**
     * This is called from onIsPlayingChanged each time playback starts, so the listeners get the
     * track lists again after every resume.
     */
    private fun scheduleTrackUpdate() {
        player?.let { exoPlayer->
            Handler(exoPlayer.applicationLooper).post {
                reportTracks(exoPlayer, this)
            }
        }
    }

    /**
     * The model comes from a system property, or from Build.MODEL when that property is missing.
     * It matches when it ends with a listed name, ignoring case.
     */
    private fun isLimitedModel(): Boolean {
        var phoneModel = TvDeviceHelper.getSystemProperty("ro.product.ota.model")
        if(phoneModel==null) phoneModel = Build.MODEL
        val limitedModels = arrayOf("vermax")

        for (model in limitedModels) {
            if (phoneModel!!.endsWith(model, ignoreCase = true)) {
                return true
            }
        }
        return false
    }

    /**
     * prepareSource invokes this listener when building a network media source throws.
     */
    fun setFallbackListener(listener: () -> Unit) {
        fallbackListener = listener
    }

    /**
     * The FFmpeg check runs on the caller's thread; preparing the source is posted to the player's
     * looper.
     */
    override fun loadUrl(url: String, options: MediaItemOptions?) {
        checkFfmpegLibrary()
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                prepareSource(this,url,options,exoPlayer) }
        }
    }

    /**
     * With null options the item stays without DRM; otherwise the license URI and the scheme UUID
     * are copied from the options as given.
     */
    private fun applyDrm(builder: MediaItem.Builder, options: MediaItemOptions?): MediaItem.Builder {
        if (options != null) {
            builder.setDrmLicenseUri(options.licenseUrl)
            builder.setDrmUuid(options.drmUuid)
        }
        return builder
    }

    private fun prepareSource(videoPlayer: ExoVideoPlayer, url: String, options: MediaItemOptions?, exoPlayer: SimpleExoPlayer) {
        val builder: MediaItem.Builder = applyDrm(MediaItem.Builder().setUri(Uri.parse(url)), options)
        exoPlayer.stop()
        exoPlayer.clearMediaItems()

        if (url.startsWith("file:///")) {
            val dataSourceFactory = DefaultDataSourceFactory(App.getInstance())
            val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(builder.build())
            // Passing true resets the position to the default; the seek below sets the position
            // again anyway.
            exoPlayer.setMediaSource(mediaSource, true)
        } else {
            // Only the network branches are wrapped. If building a source throws, the fallback
            // listener is told, and the code below still seeks and prepares with the playlist that
            // was cleared above.
            try {
                if (url.endsWith(".m3u8", ignoreCase = true)) {
                    val item = builder.setMimeType(MimeTypes.APPLICATION_M3U8).build()
                    val httpDataSourceFactory = DefaultHttpDataSource.Factory()
                    // Lets redirects move between HTTP and HTTPS, which the HTTP data source
                    // refuses by default.
                    httpDataSourceFactory.setAllowCrossProtocolRedirects(true)
                    val dataSourceFactory = DefaultDataSourceFactory(App.getInstance(), httpDataSourceFactory)
                    val hlsDataSourceFactory = DefaultHlsDataSourceFactory(dataSourceFactory)
                    val mediaSource = HlsMediaSource.Factory(hlsDataSourceFactory)
                        .setExtractorFactory(DefaultHlsExtractorFactory())
                        .setAllowChunklessPreparation(true)
                        .createMediaSource(item)
                    exoPlayer.setMediaSource(mediaSource)
                } else if (url.endsWith(".mpd", ignoreCase = true)) {
                    val item = builder.setMimeType(MimeTypes.APPLICATION_MPD).build()
                    // The DASH branch uses the default data source, without the cross-protocol
                    // redirect setting that the HLS and TS branches turn on.
                    val dataSourceFactory = DefaultDataSourceFactory(App.getInstance())
                    val chunkSourceFactory = DefaultDashChunkSource.Factory(dataSourceFactory)
                    val mediaSource = DashMediaSource.Factory(chunkSourceFactory, dataSourceFactory)
                        .createMediaSource(item)
                    exoPlayer.setMediaSource(mediaSource)
                } else {
                    //TS or other formats
                        val mediaDataSourceFactory = DefaultHttpDataSource.Factory()
                        mediaDataSourceFactory.setAllowCrossProtocolRedirects(true)
                        val extractorsFactory = DefaultExtractorsFactory()
                        // These flags make the TS reader accept non-IDR key frames and detect
                        // access-unit boundaries from the stream data.
                        extractorsFactory.setTsExtractorFlags(
                            DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES or DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS)
                        val mediaSource = ProgressiveMediaSource.Factory(
                            mediaDataSourceFactory,
                            extractorsFactory).createMediaSource(builder.build())

                        exoPlayer.setMediaSource(mediaSource)
                }
            } catch (e: Exception) {
                videoPlayer.fallbackListener?.invoke()
            }
        }
        // Applied after the source is set and before prepare, so loading starts at the stored
        // window and position.
        exoPlayer.playWhenReady = videoPlayer.playWhenReady
        exoPlayer.seekTo(videoPlayer.windowIndex, videoPlayer.seekPosition)
        exoPlayer.prepare()
    }

    /**
     * The duration is reported once, when the posted task runs. ExoPlayer gives C.TIME_UNSET while
     * the duration is still unknown, so calling this right after loadUrl may report that value
     * instead of a length.
     */
    override fun setDurationListener(listener: (Long) -> Unit) {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                listener(exoPlayer.duration)
            }
        }
    }

    /**
     * pause, play and stop each post to the player's looper and do nothing after release. Because
     * posts run in order, a pause sent after loadUrl acts on the newly prepared source.
     */
    override fun pause() {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                doPause(exoPlayer)
            }
        }
    }

    private fun doPause(exoPlayer: SimpleExoPlayer) {
        exoPlayer.pause()
    }

    override fun play() {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                doPlay(exoPlayer)
            }
        }
    }

    private fun doPlay(exoPlayer: SimpleExoPlayer) {
        exoPlayer.play()
    }

    override fun stop() {
        player?.let { exoPlayer ->
            Handler(exoPlayer.applicationLooper).post {
                doStop(exoPlayer)
            }
        }
    }

    private fun doStop(exoPlayer: SimpleExoPlayer) {
        exoPlayer.stop()
    }

    /**
     * stop posts its task first and release posts after it, so on the shared looper the player
     * stops before it is released. The listener is removed at once, and player is set to null
     * before the posted tasks run, so later calls find no player. The error listener is cleared,
     * while the audio, subtitle and fallback listeners are kept.
     */
    override fun release() {
        stop()
        player?.let { exoPlayer ->
            exoPlayer.removeListener(playerListener)
            Handler(exoPlayer.applicationLooper).post {
                doRelease(exoPlayer)
            }
        }
        player = null
        errorListener = null
    }

    private fun doRelease(exoPlayer: SimpleExoPlayer) {
        exoPlayer.release()
    }

    override fun seekTo(positionMs: Long) {
        player?.let { exoPlayer->
            Handler(exoPlayer.applicationLooper).post {
                doSeek(exoPlayer,positionMs)
            }
        }
    }

    /**
     * The position is clamped into 0..duration within the current window: with a duration of
     * 60000, a request for 75000 seeks to 60000 and a request for -500 seeks to 0.
     */
    private fun doSeek(exoPlayer: SimpleExoPlayer, positionMs: Long) {
        val newPosition = max(min(positionMs, exoPlayer.duration), 0L)
        exoPlayer.seekTo(exoPlayer.currentWindowIndex, newPosition)
    }

    /**
     * This is the same blocking read as isPlaying; it returns -1 when there is no player.
     */
    override fun getCurrentPosition(): Long {
        return runBlocking(Dispatchers.Main.immediate) {
            player?.currentPosition ?: -1L
        }
    }

    override fun setErrorListener(listener: (String?) -> Unit) {
        errorListener = listener
    }

    /**
     * Holds the last mode passed to setResizeMode and starts as fill. Any string is stored,
     * including one that matches no known mode.
     */
    private var resizeMode = RESIZE_MODE_FILL

    /**
     * Resizes the surface view itself, using the current video size and pixel aspect ratio, and
     * centres it in its FrameLayout parent. Without a player only the gravity changes. Example for
     * fit on a 1920x1080 display: a 4:3 video has a ratio of 1.33, below 1.78, so the view becomes
     * 1440x1080; a 2.39:1 video becomes 1920x803.
     */
    override fun setResizeMode(resizeMode: String): String {

        val params = videoSurfaceView.layoutParams as FrameLayout.LayoutParams

        player?.let {
            val vw = it.videoSize.width
            val vh = it.videoSize.height
            val videoFormat = it.videoFormat
            // The width over height is multiplied by the pixel aspect ratio, so video with
            // non-square pixels keeps its intended shape; 1 is used when no video format is known.
            val videoRatio =
                vw.toFloat() / vh * (videoFormat?.pixelWidthHeightRatio ?: 1f)
            when (resizeMode) {
                RESIZE_MODE_FIT -> {
                    val screenRatio = screenWidth.toFloat() / screenHeight
                    if (videoRatio > screenRatio) {
                        params.width = screenWidth
                        params.height = (screenWidth / videoRatio).toInt()
                    } else {
                        params.height = screenHeight
                        params.width = (screenHeight * videoRatio).toInt()
                    }
                }
                RESIZE_MODE_ZOOM -> {
                    // The view becomes twice the display in each direction and is centred by the
                    // gravity set below.
                    params.width = screenWidth * 2
                    params.height = screenHeight * 2
                }
                RESIZE_MODE_FILL -> {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
                RESIZE_MODE_FIXED_HEIGHT -> {
                    params.height = screenHeight
                    params.width = (screenHeight * videoRatio).toInt()
                }
                RESIZE_MODE_FIXED_WIDTH -> {
                    params.width = screenWidth
                    params.height = (screenWidth / videoRatio).toInt()
                }
                else -> {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT
                }
            }
        }
        params.gravity = Gravity.CENTER
        videoSurfaceView.layoutParams = params
        this.resizeMode = resizeMode
        return resizeMode
    }

    override fun setOnAudioTrackInfoListener(listener: AudioTrackListener?) {
        audioTrackInfoListener = listener
    }

    override fun setTrackListener(listener: SubtitleTrackListener?) {
        trackListener = listener
    }

    override fun getResizeMode(): String {
        return resizeMode
    }


    /**
     * Receives player events on the main looper and passes them on to the outer class's listeners
     * and views.
     */
    private inner class PlayerListener : Player.Listener {

        /**
         * An InvalidResponseCodeException must be matched first, because it is also an
         * HttpDataSourceException. A cause of any other type reports the error's message.
         */
        override fun onPlayerError(error: ExoPlaybackException) {
            // Without a cause, only the error message is passed on. The catch below also reports
            // just the message if reading the cause's details throws.
            error.cause?.let { cause ->
                try {
                    when (cause) {
                        is HttpDataSource.InvalidResponseCodeException -> {
                            errorListener?.invoke(cause.responseCode.toString())
                        }
                        is HttpDataSource.HttpDataSourceException -> {
                            errorListener?.invoke(
                                error.message + ": " + cause.message + " " + cause.dataSpec.uri)
                        }
                        is BehindLiveWindowException -> {
                            errorListener?.invoke(error.message + ": Behind live window")
                        }
                        else -> {
                            errorListener?.invoke(error.message)
                        }

                    }
                } catch (e: Exception) {
                    errorListener?.invoke(error.message)
                }
            } ?: run {
                errorListener?.invoke(error.message)
            }
        }

        override fun onRenderedFirstFrame() {
            super.onRenderedFirstFrame()
            // The first rendered frame hides the shutter, which is shown again only when the
            // player goes idle.
            shutterVisibilityChangeListener(false)
        }

        /**
         * State 4 is sent only from here, when playback starts. When playback stops it sends 3,
         * the same number that onPlaybackStateChanged sends for STATE_READY.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) {
                videoPlayerStateListener.onStateChanged(4)
                scheduleTrackUpdate()
            } else {
                videoPlayerStateListener.onStateChanged(3)
            }
        }

        /**
         * Every cue list goes straight to the subtitle view, and an empty list clears it.
         */
        override fun onCues(cues: MutableList<Cue>) {
            subtitleView.setCues(cues)
        }

        /**
         * ExoPlayer states map to numbers: idle to 1, buffering to 2, ready to 3, ended to 5 and
         * anything else to 0. Idle also asks for the shutter to be shown until
         * onRenderedFirstFrame hides it.
         */
        override fun onPlaybackStateChanged(playbackState: Int) {
            videoPlayerStateListener.onStateChanged(when (playbackState) {
                Player.STATE_IDLE -> {
                    shutterVisibilityChangeListener(true)
                    1
                }
                Player.STATE_BUFFERING -> 2
                Player.STATE_READY -> 3
                Player.STATE_ENDED -> 5
                else -> 0
            })
        }

    }

    // -- companion ---

    companion object {
        /**
         * Each mode value is the constant's own name, and setResizeMode compares the incoming
         * string with these values.
         */
        const val RESIZE_MODE_FIT = "RESIZE_MODE_FIT"
        const val RESIZE_MODE_ZOOM = "RESIZE_MODE_ZOOM"
        const val RESIZE_MODE_FILL = "RESIZE_MODE_FILL"
        const val RESIZE_MODE_FIXED_HEIGHT = "RESIZE_MODE_FIXED_HEIGHT"
        const val RESIZE_MODE_FIXED_WIDTH = "RESIZE_MODE_FIXED_WIDTH"

        /**
         * Returns all five modes in a fixed order, the same order used in setResizeMode's when
         * block.
         */
        fun getResizeModeNames(): Array<String> {
            return arrayOf(
                RESIZE_MODE_FIT,
                RESIZE_MODE_ZOOM,
                RESIZE_MODE_FILL,
                RESIZE_MODE_FIXED_HEIGHT,
                RESIZE_MODE_FIXED_WIDTH
            )
        }
    }


}
