package ru.weltarel.wolfy.tv.appcore.video;

import java.util.List;

/**
 * Listeners of the video players.
 */
public final class VideoPlayerEvents {
    private VideoPlayerEvents() {
    }

    public interface ErrorListener {
        /**
         * A message that is the final error, or null for a failure that may be retried.
         */
        void onError(String message);
    }

    public interface PositionListener {
        void onPosition(int value);
    }

    public interface AudioTrackListener {
        void onTracksAvailable(List<String> names, List<Integer> indexes, int selected);
    }

    public interface SubtitleTrackListener {
        void onTracksAvailable(List<String> names, List<Integer> indexes, int selected);
    }
}
