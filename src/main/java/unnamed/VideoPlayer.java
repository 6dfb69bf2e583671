package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import ru.weltarel.wolfy.tv.appcore.video.VideoPlayerEvents;

/**
 * A video player that VideoPlayerController drives: ExoPlayer, LibVLC or the platform MediaPlayer.
 */
public interface VideoPlayer {

    /**
     * Options may be null; NativeVideoPlayer and VlcVideoPlayer do not read them.
     */
    void loadUrl(String url, MediaItemOptions options);

    void play();

    void pause();

    void stop();

    void release();

    void seekTo(long positionMs);

    /**
     * In milliseconds; -1 once the player is released.
     */
    long getCurrentPosition();

    boolean isPlaying();

    /**
     * The listener gets a final error message, or null for a failure that may be retried.
     */
    void setErrorListener(Function1<String, Unit> listener);

    /**
     * The listener gets the duration of the media.
     */
    void setDurationListener(Function1<Long, Unit> listener);

    /**
     * Returns the mode that is now set.
     */
    String setResizeMode(String resizeMode);

    String getResizeMode();

    /**
     * The index is one of those handed to the audio track listener.
     */
    void setAudioTrack(int index);

    /**
     * A negative index turns the subtitles off.
     */
    void setTextTrack(int index);

    void setOnAudioTrackInfoListener(VideoPlayerEvents.AudioTrackListener listener);

    void setTrackListener(VideoPlayerEvents.SubtitleTrackListener listener);

    /**
     * Player states: 0 unknown, 1 idle, 2 buffering, 3 ready (not playing), 4 playing, 5 ended.
     */
    interface PlayerStateListener {
        void onStateChanged(int state);
    }
}
