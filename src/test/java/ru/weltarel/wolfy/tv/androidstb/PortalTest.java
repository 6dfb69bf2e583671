/*
 * Tests the portal page as the player handles it: the URL loaded with its progress bar, the
 * deeplink handed to an initialized page, and the 20-second not-reachable timeout. They also cover
 * error events posted from a background thread and files served from the web assets folder. Each
 * test launches the player and then calls callbacks of the shadow web view or the JavaScript
 * interface directly.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.ProgressBar;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.weltarel.wolfy.tv.androidstb.util.events.SendErrorMessageToServer;
import ru.weltarel.wolfy.tv.androidstb.view.PortalNotReachableActivity;
import unnamed.EventBusHelper;
import unnamed.PortalBridge;
import unnamed.WebAssetsStorage;

public class PortalTest extends PlayerTestBase {

    /**
     * Only direct children of video_overlay are checked, so a ProgressBar nested deeper would not
     * count as shown.
     */
    private boolean progressShown() {
        ViewGroup videoLayer = player.findViewById(R.id.video_overlay);
        for (int i = 0; i < videoLayer.getChildCount(); i++) {
            if (videoLayer.getChildAt(i) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void progressBarShowsWhileThePortalLoadsAndHidesWhenThePageFinishes() {
        launch();
        assertEquals(app.getString(R.string.server_url), web.getLastLoadedUrl());
        assertEquals(true, progressShown());

        // Robolectric's web view loads nothing, so the finished callback is called by hand, as the
        // engine would call it.
        web.getWebViewClient().onPageFinished(portal, web.getLastLoadedUrl());
        assertEquals(false, progressShown());
    }

    @Test
    public void initializedPortalGetsTheDeeplinkAndNoNotReachableScreen() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("tvapp://movie/101"), app, StbPlayer.class));
        // The object the player registered for the page under PortalBridge.NAME; calling it
        // directly is what the page's script would do.
        PortalBridge bridge = (PortalBridge) web.getJavascriptInterface(PortalBridge.NAME);

        bridge.initializationComplete();
        assertEquals("onDeeplinkReceived(\"tvapp:\\/\\/movie\\/101\");", lastJs());

        // 21 s is past the 20-second timeout, so the null result shows that initialization cancels
        // the not-reachable screen.
        idleFor(21_000);
        assertNull(nextStarted());
    }

    @Test
    public void portalThatNeverReportsOpensTheNotReachableScreenAfter20Seconds() {
        launch();
        idleFor(19_000);
        assertNull(nextStarted());

        // 19 s gives nothing and 20.5 s gives the screen, which places the timeout between them.
        idleFor(1_500);
        Intent opened = nextStarted();
        assertEquals(PortalNotReachableActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void callbacksFromOtherThreadsReachThePageQuotedOnTheMainThread() throws Exception {
        launch();
        String before = lastJs();
        // Posts from a thread other than the main one, the way a timer or decoder callback would.
        Thread timer = new Thread(() -> EventBusHelper.post(new SendErrorMessageToServer("Decoder \"x\"", "line1\nline2")));
        timer.start();
        timer.join();
        // Nothing has changed after join, which shows that the script is not run on the posting
        // thread but queued for the main looper.
        assertEquals(before, lastJs());

        idle();
        // Quotes and newlines are escaped inside the string arguments: Decoder "x" becomes Decoder
        // \"x\", and the line break becomes \n.
        assertEquals("sendError(\"Decoder \\\"x\\\"\",\"line1\\nline2\");", lastJs());
        assertNotEquals(before, lastJs());
    }

    @Test
    public void assetLoaderServesTheWebAssetsFolder() throws Exception {
        launch();
        File icon = new File(WebAssetsStorage.getDirectory(app), "icon.png");
        Files.write(icon.toPath(), "png".getBytes(StandardCharsets.UTF_8));

        // The URL is the assets host, then the name of the web assets folder, then the file name.
        WebResourceResponse response = web.getWebViewClient().shouldInterceptRequest(portal,
                "https://appassets.androidplatform.net/" + icon.getParentFile().getName() + "/icon.png");
        assertNotNull(response);
        assertArrayEquals("png".getBytes(StandardCharsets.UTF_8), response.getData().readAllBytes());
        // A request to any other host gets null, which leaves the web view to load it on its own.
        assertNull(web.getWebViewClient().shouldInterceptRequest(portal, "http://localhost:8099/icon.png"));
    }
}
