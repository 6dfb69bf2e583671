/*
 * Plain stand-in for LibVLC (its native code cannot load on this machine), put ahead of the real
 * library on the test classpath only: just the members VlcVideoPlayer calls. It decodes nothing:
 * it keeps its media and state and sends LibVLC's events for them.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    /** The player made last, for the tests. */
    public static MediaPlayer last;

    private final Vout vout = new Vout();
    private EventListener listener;
    private IMedia media;
    private boolean playing;
    private long time;
    private int audioTrack = -1;
    private int spuTrack = -1;
    private String aspectRatio;
    private float scale;

    public MediaPlayer(ILibVLC libVLC) {
        last = this;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public IMedia getMedia() {
        return media;
    }

    public void setMedia(IMedia media) {
        this.media = media;
        // Fires Opening at once, whereas LibVLC's setMedia fires no event and its Opening comes
        // only once playback starts.
        send(Event.Opening);
    }

    public void play() {
        playing = true;
        // Events reach the listener at once on the caller's thread, whereas LibVLC delivers them
        // later through its own event dispatch.
        send(Event.Playing);
    }

    public void pause() {
        playing = false;
        send(Event.Paused);
    }

    public void stop() {
        playing = false;
        send(Event.Stopped);
    }

    public void release() {
        listener = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public long setTime(long time) {
        this.time = time;
        return time;
    }

    public long getLength() {
        // Always 0 here, whereas LibVLC gives the media's length in milliseconds once it is known.
        return 0;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public boolean setAudioTrack(int index) {
        audioTrack = index;
        return true;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setSpuTrack(int index) {
        spuTrack = index;
        return true;
    }

    public String getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Sends an event as LibVLC does, e.g. EncounteredError. */
    public void send(int type) {
        // Only forwards the event: no state changes with it, so unlike LibVLC, isPlaying stays
        // true after EndReached or EncounteredError.
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int Stopped = 262;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int ESAdded = 276;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        public TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Vout implements IVLCVout {
        SurfaceView video;
        SurfaceView subtitles;
        boolean attached;
        int width;
        int height;

        @Override
        public void setVideoView(SurfaceView view) {
            video = view;
        }

        @Override
        public void setSubtitlesView(SurfaceView view) {
            subtitles = view;
        }

        @Override
        public void attachViews() {
            attached = video != null;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
