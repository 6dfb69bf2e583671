/*
 * Drives the running player through device events and checks what reaches the page, the toasts,
 * the dialogs and the started activities: screen off and on, home screen channel requests, HDMI
 * changes, network loss, speech recognition and runtime permission answers. Events are broadcast
 * to the application or posted on EventBus, often from another thread, and the main looper is
 * idled before the assertions read lastJs(), the last script the portal ran, or the next started
 * intent.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.weltarel.wolfy.tv.androidstb.util.events.ExtraChannelCreatedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.HdmiConnectedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.HdmiDisconnectedEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.OnSpeechErrorEvent;
import ru.weltarel.wolfy.tv.androidstb.util.events.RequestPermissionLaunchEvent;
import ru.weltarel.wolfy.tv.androidstb.view.PortalNotReachableActivity;
import unnamed.EventBusHelper;
import unnamed.PortalBridge;

public class DeviceStateTest extends PlayerTestBase {

    /**
     * Runs a marker script, so a later lastJs() that still equals "mark" shows no script was sent
     * since.
     */
    private void mark() {
        portal.evaluateJavascript("mark", null);
    }

    /**
     * The first registered network callback; the tests take it to be the player's only one.
     */
    private ConnectivityManager.NetworkCallback networkCallback() {
        return shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().iterator().next();
    }

    /**
     * Posts from another thread as a timer would, then joins and idles the main looper so handlers
     * that move to the main thread have run before the caller asserts.
     */
    private void postFromTimer(Object event) throws InterruptedException {
        Thread timer = new Thread(() -> EventBusHelper.post(event));
        timer.start();
        timer.join();
        idle();
    }

    /**
     * The message text of the most recently created dialog.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void screenOffPersistsPowerOffStopsNetworkTrackingAndSilencesErrors() {
        launch();
        // Screen off stores powerOff as true and unregisters every network callback.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.powerOff), false));
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().isEmpty());
        // A portal loading error while powered off shows no toast.
        player.portalLoadingError();
        assertNull(ShadowToast.getTextOfLatestToast());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        // Screen on registers exactly one callback again.
        assertEquals(1, shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks().size());

        controller.pause().stop().destroy();
        launch();
        // After the player is destroyed and relaunched, powerOff reads false; the default true
        // makes a missing value fail.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.powerOff), true));
        player.portalLoadingError();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExtraHomeScreenChannelIsOfferedToTheUser() throws Exception {
        launch();
        // Posted from a background thread, the event still makes the player start the TV
        // framework's browsable channel request with channel id 7.
        postFromTimer(new ExtraChannelCreatedEvent(7L));
        Intent request = nextStarted();
        assertEquals("android.media.tv.action.REQUEST_CHANNEL_BROWSABLE", request.getAction());
        assertEquals(7L, request.getLongExtra("android.media.tv.extra.CHANNEL_ID", 0));
    }

    @Test
    public void hdmiChangesReachThePageOnlyWhenTheStateChanges() throws Exception {
        launch();
        // The first disconnect sets the state; the marker then clears lastJs, and connected after
        // disconnected sends onHdmiConnected().
        postFromTimer(new HdmiDisconnectedEvent());
        mark();
        postFromTimer(new HdmiConnectedEvent());
        assertEquals("onHdmiConnected();", lastJs());
        mark();
        // The same state again sends nothing: lastJs still equals the marker.
        postFromTimer(new HdmiConnectedEvent());
        assertEquals("mark", lastJs());
        postFromTimer(new HdmiDisconnectedEvent());
        assertEquals("onHdmiDisconnected();", lastJs());
    }

    @Test
    public void networkLossOpensTheNotReachableScreenBeforeInitializationAndTellsThePageAfter() {
        launch();
        // One shadow Network reused for every lost and available call below.
        Network network = ShadowNetwork.newInstance(1);
        // Before the page calls initializationComplete, losing the network opens
        // PortalNotReachableActivity.
        networkCallback().onLost(network);
        idle();
        assertEquals(PortalNotReachableActivity.class.getName(), nextStarted().getComponent().getClassName());

        ((PortalBridge) web.getJavascriptInterface(PortalBridge.NAME)).initializationComplete();
        // Cycling the screen off and on registers the network callback again, so networkCallback()
        // below returns the current one.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        networkCallback().onLost(network);
        idle();
        // After initialization the loss reaches the page as onNetworkLost() with no toast.
        assertEquals("onNetworkLost();", lastJs());
        assertNull(ShadowToast.getTextOfLatestToast());

        // Available then lost again shows the not-accessible toast instead and starts no activity.
        networkCallback().onAvailable(network);
        networkCallback().onLost(network);
        idle();
        assertEquals(app.getString(R.string.error_network_not_accessible), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    /** A device that refuses the app's network request, so the connectivity broadcast is tracked. */
    @Implements(ConnectivityManager.class)
    public static class RefusedNetworkRequests extends ShadowConnectivityManager {
        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            throw new SecurityException("no permission to request a network");
        }
    }

    @Test
    @Config(shadows = RefusedNetworkRequests.class)
    public void broadcastTrackingWithoutNetworkRequestsEndsWithThePlayer() {
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        launch();
        assertTrue(shadowOf(app).hasReceiverForIntent(connectivity));
        controller.pause().stop().destroy();
        controller = null;
        assertFalse(shadowOf(app).hasReceiverForIntent(connectivity));
    }

    @Test
    public void speechResultsCancelAndErrorsReachThePageAndTheDialogs() {
        launch();
        PortalBridge bridge = (PortalBridge) web.getJavascriptInterface(PortalBridge.NAME);
        // The escaped expectation shows the results JSON is put in a single-quoted script string
        // with each double quote and apostrophe preceded by a backslash, as in rock\'n\'roll.
        bridge.startSpeechRecognition("en");
        Intent recognizer = nextStarted();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        ArrayList<String> heard = new ArrayList<>(List.of("news", "rock'n'roll"));
        shadowOf(player).receiveResult(recognizer, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
        assertEquals("onSpeechResults('{\\\"results\\\":[\\\"news\\\",\\\"rock\\'n\\'roll\\\"]}');", lastJs());

        bridge.startSpeechRecognition(null);
        shadowOf(player).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        // A cancelled recognition sends a fixed error object to the page.
        assertEquals("onSpeechResults('{error:\"Speech recognition cancelled\"}');", lastJs());

        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // so the recognizer is reported as not available.
        shadowOf(app).checkActivities(true);
        bridge.startSpeechRecognition(null);
        assertEquals("onSpeechResults('{error:\"Speech recognition not available\"}');", lastJs());

        // Each speech error code gets its own dialog message; the earliest dialog is no longer
        // showing after the later ones.
        EventBusHelper.post(new OnSpeechErrorEvent(SpeechRecognizer.ERROR_SPEECH_TIMEOUT));
        assertEquals(app.getString(R.string.speech_timeout_message), dialogMessage());
        EventBusHelper.post(new OnSpeechErrorEvent(SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS));
        assertEquals(app.getString(R.string.speech_permission_message), dialogMessage());
        EventBusHelper.post(new OnSpeechErrorEvent(SpeechRecognizer.ERROR_NETWORK));
        assertEquals(app.getString(R.string.speech_error_message), dialogMessage());
        assertFalse(((AlertDialog) ShadowDialog.getShownDialogs().get(0)).isShowing());
    }

    @Test
    public void everyWaitingCallbackGetsThePermissionAnswerAndThePortalLoadsEitherWay() {
        // Both permissions are denied, so the player asks for storage at start and the portal is
        // not loaded yet.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        launch();
        assertNull(web.getLastLoadedUrl());
        ShadowActivity.PermissionsRequest storage = shadowOf(player).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, storage.requestedPermissions[0]);
        List<Boolean> answers = new ArrayList<>();
        // A second caller waits for RECORD_AUDIO through the event, collecting its answer in
        // answers.
        EventBusHelper.post(new RequestPermissionLaunchEvent(Manifest.permission.RECORD_AUDIO, answers::add));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);

        // Denying the storage request under its own code still gives the waiting callback false,
        // and the portal then loads.
        player.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(List.of(false), answers);
        assertEquals(app.getString(R.string.server_url), web.getLastLoadedUrl());
    }
}
