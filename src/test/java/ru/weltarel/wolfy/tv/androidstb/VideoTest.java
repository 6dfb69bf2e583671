package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.MimeTypes;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import unnamed.ExoVideoPlayer;
import unnamed.PortalBridge;

public class VideoTest extends PlayerTestBase {
    private static final String STREAMS = "http://localhost:8099/stream/";

    /**
     * getDeclaredField looks only at the object's runtime class, so a field declared in a
     * superclass is not found and NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private PortalBridge bridge() {
        // The object that the screen registered on its WebView under PortalBridge.NAME; the tests
        // call it just as the page would.
        return (PortalBridge) web.getJavascriptInterface(PortalBridge.NAME);
    }

    /** The player type the user chose, kept across the override of a new version. */
    private void choosePlayer(String type) {
        // commit() writes synchronously, so the choice is stored before launch() reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("activePlayer", type).putInt("activePlayerPrefsOverrideVersion", 1).commit();
    }

    private MediaItem.PlaybackProperties exoOpened(String request) throws Exception {
        // Follows videoPlayer, then player, then player again down to the SimpleExoPlayer; idle()
        // lets queued main-looper work run before the current item is read.
        SimpleExoPlayer exo = (SimpleExoPlayer) field(field(field(player, "videoPlayer"), "player"), "player");
        idle();
        return exo.getCurrentMediaItem().playbackProperties;
    }

    @Test
    public void pageRequestsOpenTheStreamOnExoPlayerByItsKindWithDrm() throws Exception {
        launch();
        bridge().play(STREAMS + "live.m3u8");
        // no FFmpeg extension here: the page hears that the decoders are limited
        assertTrue(lastJs().startsWith("sendError(\"Exoplayer audio decoder capabilities limited\""));
        // An .m3u8 address is opened as HLS.
        assertEquals(MimeTypes.APPLICATION_M3U8, exoOpened("hls").mimeType);

        bridge().play(STREAMS + "film.mp4");
        MediaItem.PlaybackProperties progressive = exoOpened("progressive");
        // A .mp4 address gets no MIME type, which leaves ExoPlayer to infer a progressive stream
        // from the URI.
        assertNull(progressive.mimeType);
        assertEquals(Uri.parse(STREAMS + "film.mp4"), progressive.uri);

        // The scheme name "widevine" must turn into ExoPlayer's Widevine UUID on a DASH item that
        // carries the given license URL.
        bridge().playWithDrm(STREAMS + "film.mpd", "widevine", STREAMS + "license");
        MediaItem.PlaybackProperties dash = exoOpened("dash");
        assertEquals(MimeTypes.APPLICATION_MPD, dash.mimeType);
        assertEquals(C.WIDEVINE_UUID, dash.drmConfiguration.uuid);
        assertEquals(Uri.parse(STREAMS + "license"), dash.drmConfiguration.licenseUri);
    }

    @Test
    public void exoPlayerTellsThePageOfAStreamItCannotRead() throws Exception {
        launch();
        // index.html is not media, so ExoPlayer cannot read it, and the page should get
        // onVideoError with a message starting with "Source error".
        bridge().play("http://localhost:8099/index.html");
        // Up to 100 rounds, each a 50 ms sleep followed by idleFor(100), to give the failed load
        // time to reach the main thread.
        for (int i = 0; i < 100 && !lastJs().startsWith("onVideoError("); i++) {
            Thread.sleep(50);
            idleFor(100);
        }
        assertTrue(lastJs(), lastJs().startsWith("onVideoError(\"Source error"));
    }

    @Test
    public void vlcStatesReachThePlayerScreenAndThePageControlsThePlayer() {
        choosePlayer("libvlc");
        launch();
        bridge().play(STREAMS + "live.ts");
        MediaPlayer vlc = MediaPlayer.last;
        assertEquals(Uri.parse(STREAMS + "live.ts"), ((Media) vlc.getMedia()).uri);

        // Events are fired by hand: Buffering must reach the page as onBufferingStart().
        vlc.send(MediaPlayer.Event.Buffering);
        assertEquals("onBufferingStart();", lastJs());
        vlc.play();
        assertEquals("onVideoEvent([],[],-1);", lastJs());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // EndReached must reach the page as onVideoStopped() and release the wake lock.
        vlc.send(MediaPlayer.Event.EndReached);
        assertEquals("onVideoStopped();", lastJs());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        bridge().seekTo(5000);
        assertEquals(5000, bridge().getPosition());
        bridge().setAudioTrack(2);
        bridge().setSubtitleTrack(-1);
        assertEquals(2, vlc.getAudioTrack());
        assertEquals(-1, vlc.getSpuTrack());
        bridge().pause();
        assertFalse(bridge().isPlaying());
    }

    @Test
    public void playerErrorsAreRetriedThreeTimesThenReachThePage() {
        choosePlayer("libvlc");
        launch();
        bridge().play(STREAMS + "live.ts");
        for (int retry = 1; retry <= 3; retry++) {
            // Errors 1, 2 and 3 each give onVideoRetry(); the fourth gives the page onVideoError
            // with the not-loaded message.
            MediaPlayer.last.send(MediaPlayer.Event.EncounteredError);
            assertEquals("onVideoRetry();", lastJs());
        }
        MediaPlayer.last.send(MediaPlayer.Event.EncounteredError);
        assertEquals("onVideoError(\"" + app.getString(R.string.video_not_loaded_message) + "\");", lastJs());
    }

    @Test
    public void boundsAspectAndClearBoundsSizeTheVideo() {
        launch();
        View video = player.findViewById(R.id.video_overlay);
        // Bounds (10, 20, 300, 200) must become a 300×200 overlay at left 10, top 20, so the
        // arguments are left, top, width, height.
        bridge().setVideoBounds(10, 20, 300, 200);
        bridge().setAspectMode(ExoVideoPlayer.RESIZE_MODE_ZOOM);
        // idle() lets the layout changes that were posted to the main looper take effect.
        idle();
        FrameLayout.LayoutParams bounds = (FrameLayout.LayoutParams) video.getLayoutParams();
        assertEquals(300, bounds.width);
        assertEquals(200, bounds.height);
        assertEquals(10, bounds.leftMargin);
        assertEquals(20, bounds.topMargin);
        View surface = player.findViewById(R.id.video_surface);
        // With bounds set and zoom chosen, the surface fills the overlay.
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);

        bridge().clearVideoBounds();
        idle();
        // Cleared bounds size the overlay to the window's decor width at margin 0, while the
        // zoomed surface becomes twice the display width: 2160 px on a 1080 px display.
        assertEquals(player.getWindow().getDecorView().getWidth(), video.getLayoutParams().width);
        assertEquals(0, ((FrameLayout.LayoutParams) video.getLayoutParams()).leftMargin);
        assertEquals(2 * Resources.getSystem().getDisplayMetrics().widthPixels, surface.getLayoutParams().width);
    }

    @Test
    public void clearedBoundsSizeTheVlcSurfacesInTheirFrame() {
        choosePlayer("libvlc");
        launch();
        bridge().clearVideoBounds();
        idle();
        // With VLC, the subtitle surface must match the overlay's width once the bounds are
        // cleared.
        assertEquals(player.findViewById(R.id.video_overlay).getWidth(), player.findViewById(R.id.subtitle_surface).getWidth());
    }

    @Test
    public void nativePlayerOpensOnlyTheLastOfQuickRequests() throws Exception {
        List<ShadowMediaPlayer> created = new ArrayList<>();
        // Records the shadow of each android.media.MediaPlayer as it is created, so the test can
        // count how many the native backend opened.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> created.add(shadow));
        for (String name : new String[]{"one.mp4", "two.mp4", "three.mp4"}) {
            // Registers each URL with a 1000 ms duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(STREAMS + name)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        choosePlayer("native");
        launch();
        // Drops the players made during launch, so only those made for the plays below are
        // counted.
        created.clear();
        bridge().play(STREAMS + "one.mp4");
        bridge().play(STREAMS + "two.mp4");
        bridge().play(STREAMS + "three.mp4");
        // Waits up to 5 s for a first player, then another 600 ms, so a late player from an
        // earlier request would still be counted.
        for (int i = 0; i < 50 && created.isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        Thread.sleep(600);
        idle();

        // Three quick plays, one, two and three, must yield exactly one player, and that player
        // must be for three.mp4.
        assertEquals(1, created.size());
        assertEquals(DataSource.toDataSource(app, Uri.parse(STREAMS + "three.mp4")), created.get(0).getDataSource());

        // closing the player before a request's delay is over opens nothing afterwards
        bridge().play(STREAMS + "one.mp4");
        controller.pause().stop().destroy();
        controller = null;
        // 700 ms is longer than the 600 ms wait above, so any delayed open would have run by now;
        // the count must stay at 1.
        Thread.sleep(700);
        idle();
        assertEquals(1, created.size());
    }
}
