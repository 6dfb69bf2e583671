package ru.weltarel.wolfy.tv.androidstb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

/**
 * The README's start: the app launched from the launcher on the Robolectric device, against the
 * portal stand-in (stubs/portal/server.py), which must run already. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The manifest's launcher intent, which opens the splash activity first.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ShadowActivity splash = shadowOf(Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher).setup().get());
        // The player starts with the intent the splash started, as it would on a device.
        StbPlayer player = Robolectric.buildActivity(StbPlayer.class, splash.getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // the user allows the storage permission that the player asks for
        ShadowActivity shadowPlayer = shadowOf(player);
        ShadowActivity.PermissionsRequest request = shadowPlayer.getLastRequestedPermission();
        // The player may not ask; then nothing is granted here.
        if (request != null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            player.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // the app runs for a while: the page loads, the server is checked
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }
}
