/*
 * Exercises the static device helpers and the page's bridge: the stored player choice, the
 * deployment settings checks, settings screens and persistent data reached from a non-main thread,
 * a failed review request reported to the page, BinderConnection's shared connection with its
 * delayed disconnect, and the logo surface's bitmap. Tests that need the portal call launch()
 * first; the others drive a bare Activity, so every intent it records came from the helper under
 * test.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.weltarel.wolfy.tv.androidstb.view.GreetingsDialog;
import ru.weltarel.wolfy.tv.androidstb.view.LogoSurfaceView;
import unnamed.BinderConnection;
import unnamed.PortalBridge;
import unnamed.TvDeviceHelper;

public class DeviceHelpersTest extends PlayerTestBase {

    /**
     * A bare Activity with nothing started yet, so a later getNextStartedActivity can only return
     * what the helper started.
     */
    private Activity plainActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void activePlayerFallsBackToExoplayerAndResetsOncePerVersion() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("activePlayer", "libvlc").commit();
        // The first read resets the stored libvlc choice to exoplayer and records override version
        // 1.
        assertEquals("exoplayer", TvDeviceHelper.getActivePlayer(app, prefs));
        assertEquals(1, prefs.getInt("activePlayerPrefsOverrideVersion", 0));

        prefs.edit().putString("activePlayer", "libvlc").commit();
        // With override version 1 already recorded, the same libvlc choice is now kept as stored.
        assertEquals("libvlc", TvDeviceHelper.getActivePlayer(app, prefs));
        prefs.edit().putString("activePlayer", "mplayer").commit();
        // A value the helper does not accept still yields exoplayer, apart from the one-time
        // reset.
        assertEquals("exoplayer", TvDeviceHelper.getActivePlayer(app, prefs));
    }

    @Test
    @Config(shadows = {DeploymentConfigShadow.class, DeploymentConfigShadow.CompanionShadow.class}, instrumentedPackages = "unnamed")
    public void deploymentSettingsAreChecked() {
        DeploymentConfigShadow.serverUrl = "portal.example.test";
        // An address without a scheme is rejected with IllegalArgumentException, while an empty
        // one below comes back unchanged.
        assertThrows(IllegalArgumentException.class, () -> TvDeviceHelper.getServerUrl(app));
        DeploymentConfigShadow.serverUrl = "";
        assertEquals("", TvDeviceHelper.getServerUrl(app));

        // The configured entry only begins with Build.MODEL and still passes, so the check is not
        // plain equality.
        DeploymentConfigShadow.allowedModels = List.of(Build.MODEL + " Pro");
        assertTrue(TvDeviceHelper.isModelAllowed(plainActivity()));
        DeploymentConfigShadow.allowedModels = List.of("STB-1000");
        Activity activity = plainActivity();
        // A model outside the list returns false, finishes the activity and starts
        // GreetingsDialog, which shows the device's Build.MODEL.
        assertFalse(TvDeviceHelper.isModelAllowed(activity));
        assertTrue(activity.isFinishing());
        Intent greetings = shadowOf(activity).getNextStartedActivity();
        GreetingsDialog dialog = Robolectric.buildActivity(GreetingsDialog.class, greetings).setup().get();
        assertEquals(Build.MODEL, ((TextView) dialog.findViewById(R.id.MarketModelText)).getText().toString());
    }

    @Test
    public void pageCallsFromItsThreadReachTheDeviceHelpers() throws Exception {
        launch();
        // The object the player registered on the web view under PortalBridge.NAME, so the calls
        // below reach the live bridge.
        PortalBridge bridge = (PortalBridge) web.getJavascriptInterface(PortalBridge.NAME);
        // Sets the first external files directory as emulated storage before the bridge calls on
        // the page thread.
        ShadowEnvironment.setExternalStorageEmulated(app.getExternalFilesDirs(null)[0], true);
        List<Object> answers = new ArrayList<>();
        // Bridge methods are called from a worker thread, as a page's JavaScript calls arrive off
        // the main thread; answers is read only after join, so the plain list needs no locking.
        Thread page = new Thread(() -> {
            bridge.openDateSettings();
            bridge.openSettings();
            bridge.openWifiSettings(false);
            bridge.openStorePage();
            // A read before any write gives "{}", and after the write the same JSON text comes
            // back.
            answers.add(bridge.readPersistentData());
            answers.add(bridge.writePersistentData("{\"channel\":7,\"name\":\"News\"}"));
            answers.add(bridge.readPersistentData());
            answers.add(bridge.getMetaDataString());
        });
        page.start();
        page.join();
        assertEquals(List.of("{}", true, "{\"channel\":7,\"name\":\"News\"}", app.getString(R.string.meta_string)), answers);
        // the most recent first, down to the splash screen under the first settings screen
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        assertEquals(Settings.ACTION_DATE_SETTINGS, nextStarted().getAction());
        assertEquals("ru.weltarel.wolfy.tv.androidstb.view.SplashActivity", nextStarted().getComponent().getClassName());
    }

    @Test
    public void tvDisplaySettingsOpenOnlyTheTvScreen() {
        // With the UI mode set to television, the helper picks the TV settings display screen.
        shadowOf(app.getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        Activity activity = plainActivity();
        TvDeviceHelper.openDisplaySettings(activity);
        assertEquals("com.android.tv.settings.device.display.DisplayActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Only one activity is started: no generic settings screen follows it.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void failedReviewRequestReachesThePage() throws Exception {
        launch();
        ((PortalBridge) web.getJavascriptInterface(PortalBridge.NAME)).requestAppReview();
        // The review request answers asynchronously; this polls up to 100 times at 50 ms, about 5
        // seconds, idling the main looper each time so posted scripts run, until a script starting
        // with alert( appears.
        for (int i = 0; i < 100 && !lastJs().startsWith("alert("); i++) {
            Thread.sleep(50);
            idle();
        }
        // lastJs() as the failure message shows the script actually run if the alert never came.
        assertTrue(lastJs(), lastJs().startsWith("alert('In-app request failed: "));
    }

    @Test
    public void binderConnectsOnceAndDisconnectsAfterTheLastUserAndTheTimeout() throws Exception {
        CountingBinderHelper helper = new CountingBinderHelper();
        // A no-op message callback, and 200 is the disconnect delay the test waits out below.
        BinderConnection connection = new BinderConnection(helper, message -> { }, 200);
        // Two users share one connection: acquire reaches the helper only once, and releasing both
        // does not disconnect at once.
        assertTrue(connection.acquire());
        assertTrue(connection.acquire());
        connection.release();
        connection.release();
        assertEquals(1, helper.getConnects().get());
        assertEquals(0, helper.getDisconnects().get());

        // Waits three times the 200 ms delay so the delayed disconnect has had time to run.
        Thread.sleep(600);
        assertEquals(1, helper.getDisconnects().get());
        assertFalse(connection.isConnected());
        // With no users left, one more release throws instead of being ignored.
        assertThrows(IllegalStateException.class, connection::release);
    }

    @Test
    public void callsThatCannotConnectLeaveNoUserBehind() {
        CountingBinderHelper helper = new CountingBinderHelper();
        // The helper's acquire now returns false, as when the service cannot be bound.
        helper.setConnectable(false);
        BinderConnection connection = new BinderConnection(helper, message -> { }, 200);
        // runWithHelper yields null and runSafelyWithHelper a failure; neither leaves a user
        // counted, so the release below still throws.
        assertEquals(Arrays.asList(null, true), helper.callThrough(connection));
        assertThrows(IllegalStateException.class, connection::release);
    }

    @Test
    public void logoSurfaceCreatesItsBitmapInAWindow() throws Exception {
        Activity activity = plainActivity();
        // Added at 200 by 100 and idled so the surfaceCreated and surfaceChanged calls
        // DeviceSurfaceShadow posts on attach have run; the bitmap is read by reflection and takes
        // the view's 200 pixel width.
        LogoSurfaceView logo = new LogoSurfaceView(activity, null);
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(logo, new FrameLayout.LayoutParams(200, 100));
        idle();
        Field bitmap = LogoSurfaceView.class.getDeclaredField("logoBitmap");
        bitmap.setAccessible(true);
        assertNotNull(bitmap.get(logo));
        assertEquals(200, ((Bitmap) bitmap.get(logo)).getWidth());
    }
}
