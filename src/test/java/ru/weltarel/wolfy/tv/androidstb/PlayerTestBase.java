/*
 * Shared setup for the player tests. Before each test the local portal server is started and the
 * storage permission is granted. launch() builds StbPlayer through its full start-up and fills
 * player, portal and web; after each test the activity is paused, stopped and destroyed.
 * Subclasses must call launch() before any helper that reads player, portal or web, because these
 * stay null until then.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/**
 * Launches StbPlayer as the app does, against the portal stand-in, with the storage permission
 * granted; the activity is destroyed after the test (it leaves the event bus then).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<StbPlayer> controller;
    protected StbPlayer player;
    protected WebView portal;
    protected ShadowWebView web;

    @Before
    public void startPortalStub() throws Exception {
        // start() returns at once while the server process is alive, so after the first test this
        // costs one check.
        PortalStub.start();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void destroyPlayer() {
        // A test that fails before launch() leaves controller null, and in that case nothing is
        // torn down.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    protected StbPlayer launch() {
        return launch(new Intent(app, StbPlayer.class));
    }

    protected StbPlayer launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible in order, as the system would
        // for a new activity.
        controller = Robolectric.buildActivity(StbPlayer.class, intent).setup();
        player = controller.get();
        portal = player.findViewById(R.id.portal_view);
        web = shadowOf(portal);
        // Runs the work the player posted during start-up, so the first page load is already
        // recorded when launch returns.
        idle();
        return player;
    }

    protected static void idle() {
        // idle() runs only the tasks that are due now; delayed tasks such as timeouts need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        // Moves the paused main looper's clock forward by the given time and runs each delayed
        // task that falls due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected String lastJs() {
        // Only the latest script is kept, so a test proves that nothing new was sent by comparing
        // with a value read earlier or with a marker script.
        return web.getLastEvaluatedJavascript();
    }

    /** The next activity the player started, or null. */
    protected Intent nextStarted() {
        // Each call takes one entry off the queue of started activities, so a second call returns
        // the next one or null.
        return shadowOf(player).getNextStartedActivity();
    }
}
