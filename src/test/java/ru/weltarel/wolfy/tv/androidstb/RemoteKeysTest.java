/*
 * Tests how the player turns remote, keyboard and joystick input into calls on the portal page.
 * launchInitialized marks the portal as initialized and focuses a plain View, so keys the player
 * passes on to the window end up in pageKeys. Keys the player handles itself show up instead as
 * the last evaluated JavaScript. mark() evaluates a marker script; when lastJs() is still "mark"
 * later, nothing was sent in between.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowInstrumentation;

import java.util.ArrayList;
import java.util.List;

import unnamed.PortalBridge;

public class RemoteKeysTest extends PlayerTestBase {
    /**
     * Keys that reached the focused view, in arrival order; the list is empty when the player
     * consumed every key itself.
     */
    private final List<KeyEvent> pageKeys = new ArrayList<>();

    /**
     * The player with an initialized portal. Robolectric's web view takes no keys (it measures 0x0 and
     * its engine is absent), so a focused view stands for it and records the keys the window gives it.
     */
    private void launchInitialized() {
        // a set-top box has no touch screen
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        launch();
        ((PortalBridge) web.getJavascriptInterface(PortalBridge.NAME)).initializationComplete();
        // Added to rootView at 100x100 so the view has a size and can take focus once idle() has
        // let layout run.
        View page = new View(player);
        page.setFocusable(true);
        ((ViewGroup) player.findViewById(R.id.rootView)).addView(page, 100, 100);
        idle();
        page.requestFocus();
        // List.add returns true, so the listener consumes every key it records.
        page.setOnKeyListener((v, keyCode, event) -> pageKeys.add(event));
    }

    private void mark() {
        portal.evaluateJavascript("mark", null);
    }

    /**
     * Uses a repeat count of 0; downTime and eventTime let a test say how long a key has been held
     * when the event arrives.
     */
    private static KeyEvent key(int action, int keyCode, long downTime, long eventTime) {
        return new KeyEvent(downTime, eventTime, action, keyCode, 0);
    }

    @Test
    public void remoteKeysReachThePageOnDownOnly() {
        launchInitialized();
        // Each row pairs a key with the code the page is expected to receive in onAppKeyEvent;
        // ESCAPE gives 4, the same code as BACK.
        int[][] table = {
                {KeyEvent.KEYCODE_BACK, 4}, {KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 85}, {KeyEvent.KEYCODE_MEDIA_STOP, 86},
                {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 90}, {KeyEvent.KEYCODE_MEDIA_REWIND, 89}, {KeyEvent.KEYCODE_MEDIA_NEXT, 87},
                {KeyEvent.KEYCODE_MEDIA_PREVIOUS, 88}, {KeyEvent.KEYCODE_PROG_BLUE, 186}, {KeyEvent.KEYCODE_CHANNEL_UP, 166},
                {KeyEvent.KEYCODE_PAGE_DOWN, 167}, {KeyEvent.KEYCODE_GUIDE, 172}, {KeyEvent.KEYCODE_INFO, 165},
                {KeyEvent.KEYCODE_MENU, 82}, {KeyEvent.KEYCODE_PROG_YELLOW, 185}, {KeyEvent.KEYCODE_MEDIA_RECORD, 130},
                {KeyEvent.KEYCODE_PROG_GREEN, 184}, {KeyEvent.KEYCODE_F1, 183}, {KeyEvent.KEYCODE_ZOOM_IN, 140},
                {KeyEvent.KEYCODE_SEARCH, 84}, {KeyEvent.KEYCODE_ESCAPE, 4},
        };
        for (int[] row : table) {
            // The down event is consumed and forwarded; the up event is consumed too, and the mark
            // still being the last script shows that nothing was sent for it.
            assertTrue(player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, row[0], 0, 0)));
            assertEquals("onAppKeyEvent(" + row[1] + ");", lastJs());
            mark();
            assertTrue(player.dispatchKeyEvent(key(KeyEvent.ACTION_UP, row[0], 0, 0)));
            assertEquals("mark", lastJs());
        }
        // None of the mapped keys also reached the focused view.
        assertTrue(pageKeys.isEmpty());

        // volume keys change the volume and hide the system bars again
        View root = player.findViewById(R.id.rootView);
        // Clearing the flags makes the system bars count as shown. A volume key sends nothing to
        // the page, and within 600 ms the fullscreen flag is set again.
        root.setSystemUiVisibility(0);
        player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0, 0));
        assertEquals("mark", lastJs());
        idleFor(600);
        assertTrue((root.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        // the system's back does not close the player
        player.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(player.isFinishing());

        // with a page to go back to, a press of BACK goes back one page in the web history
        web.pushEntryToHistory(app.getString(R.string.server_url));
        web.pushEntryToHistory(app.getString(R.string.server_url) + "films");
        web.setCanGoBack(true);
        assertTrue(player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK, 0, 0)));
        assertTrue(player.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0)));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("mark", lastJs());
    }

    @Test
    public void selectIsReplayedWhenShortAndCallsLongPressOnceWhenHeld() {
        launchInitialized();
        // The ENTER down is held back. When its up arrives 100 ms later, the page receives a
        // DPAD_CENTER down and up pair in its place.
        player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 0, 0));
        assertTrue(pageKeys.isEmpty());
        player.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER, 0, 100));
        assertEquals(2, pageKeys.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, pageKeys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, pageKeys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, pageKeys.get(1).getAction());

        pageKeys.clear();
        // A DPAD_CENTER event 800 ms after its down time sends onLongPress once. The later repeat
        // at 900 ms and the up at 1000 ms send nothing and are not replayed to the view.
        player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1000, 1800));
        assertEquals("onLongPress();", lastJs());
        mark();
        player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, 1000, 1900));
        player.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER, 1000, 2000));
        assertEquals("mark", lastJs());
        assertTrue(pageKeys.isEmpty());
    }

    @Test
    public void mappersTurnKeyboardAndJoystickIntoRemoteKeys() {
        launchInitialized();
        mark();
        // An unknown key code is consumed and sends nothing, since the mark stays the last script.
        assertTrue(player.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN, 0, 0)));
        assertEquals("mark", lastJs());

        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // A HAT_X value of 1 from a joystick source becomes a DPAD_RIGHT down and up delivered to
        // the focused view.
        coords.setAxisValue(MotionEvent.AXIS_HAT_X, 1f);
        MotionEvent hat = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        player.dispatchGenericMotionEvent(hat);
        assertEquals(2, pageKeys.size());
        assertEquals(KeyEvent.KEYCODE_DPAD_RIGHT, pageKeys.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_DOWN, pageKeys.get(0).getAction());
        assertEquals(KeyEvent.ACTION_UP, pageKeys.get(1).getAction());
    }

    @Test
    public void homeKeyReachesThePageOnADeviceWithTheTvFlag() {
        // The TV flag is written into the app's own metadata before launch, so the player reads it
        // at start-up.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putBoolean(app.getString(R.string.meta_is_android_tv), true);
        launch();
        mark();
        // A close-system-dialogs broadcast with reason recentapps sends nothing, while reason
        // homekey sends onAppKeyEvent(3).
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        idle();
        assertEquals("mark", lastJs());

        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        idle();
        assertEquals("onAppKeyEvent(3);", lastJs());
    }
}
