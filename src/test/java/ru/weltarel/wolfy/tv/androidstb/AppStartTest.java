package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;



import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import ru.weltarel.wolfy.tv.androidstb.model.StbAppContext;
import ru.weltarel.wolfy.tv.androidstb.view.ImpulsWebView;
import ru.weltarel.wolfy.tv.androidstb.view.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() throws Exception {
        PortalStub.start();
    }

    @Test
    public void launcherOpensThePlayerWhichLoadsThePortalAddress() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof StbAppContext);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("app_apk_update_channel"));
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent player = shadowOf(splash).getNextStartedActivity();
        assertEquals(StbPlayer.class.getName(), player.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        StbPlayer activity = Robolectric.buildActivity(StbPlayer.class, player).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ImpulsWebView portal = activity.findViewById(R.id.portal_view);
        ShadowWebView web = shadowOf(portal);
        assertEquals(app.getString(R.string.server_url), web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof PortalWebClient);
    }
}
