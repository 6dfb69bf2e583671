/*
 * Checks the cold start path end to end: the application is an StbAppContext with its update
 * notification channel, the launcher splash hands off to StbPlayer and finishes, and the player
 * then loads the configured server address through PortalWebClient.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import ru.weltarel.wolfy.tv.androidstb.model.StbAppContext;
import ru.weltarel.wolfy.tv.androidstb.view.SplashActivity;

public class AppStartTest extends PlayerTestBase {

    @Test
    public void launcherOpensThePlayerWhichLoadsThePortalAddress() {
        assertTrue(app instanceof StbAppContext);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("app_apk_update_channel"));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // getNextStartedActivity returns the intent the splash started, which is the hand-off to
        // the player.
        Intent playerIntent = shadowOf(splash).getNextStartedActivity();
        assertEquals(StbPlayer.class.getName(), playerIntent.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Runs the player with the exact intent the splash produced rather than a fresh one.
        launch(playerIntent);
        assertEquals(app.getString(R.string.server_url), web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof PortalWebClient);
    }
}
