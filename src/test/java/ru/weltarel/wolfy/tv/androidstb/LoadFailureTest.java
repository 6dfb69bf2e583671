/*
 * Robolectric tests that call the player's WebViewClient callbacks directly with hand-built
 * requests, errors and SSL errors. Each test then checks what the player sends to the page as
 * evaluated JavaScript, the failure flag and load state it keeps, and the dialogs or toasts it
 * shows. Every test calls launch() first so that portal and web are set. After each callback the
 * main looper is idled so that work the player posted has run before the assertions.
 */
package ru.weltarel.wolfy.tv.androidstb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import unnamed.LoadState;

public class LoadFailureTest extends PlayerTestBase {

    /**
     * Every request is a main-frame GET with no headers and no redirect or gesture, so the URL is
     * the only thing that differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /**
     * Carries only the code and the description, which are the two values the expected sendError
     * line in the first test is built from.
     */
    private static WebResourceError error(int code, String description) {
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return description; }
        };
    }

    /**
     * Reports a failed name lookup for the URL and then idles the looper, so any dialog or toast
     * the client posts exists before the caller asserts.
     */
    private void hostLookupError(String url) {
        web.getWebViewClient().onReceivedError(portal, request(url), error(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"));
        idle();
    }

    /**
     * The cast assumes that the last dialog shown was an AppCompat AlertDialog; any other dialog
     * type throws ClassCastException here.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the text through the framework's message view id; this throws NullPointerException if
     * the dialog has no message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    @Config(qualifiers = "television")
    public void portalHostLookupErrorOnTvReportsAndOffersRetryThatReloads() {
        launch();
        String url = app.getString(R.string.server_url);
        hostLookupError(url);

        assertEquals("sendError(\"WebClientError\",\"Url: " + url.replace("/", "\\/") + ", description: net::ERR_NAME_NOT_RESOLVED\");", lastJs());
        assertTrue(player.portalLoadingFailed);
        assertEquals(app.getString(R.string.portal_error_message), message(latestDialog()));

        // The first positive click leads to the retry dialog rather than a reload, and only the
        // second click clears the failure flag and puts the portal back to LOADING.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.retry_message), message(latestDialog()));
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(player.portalLoadingFailed);
        assertEquals(LoadState.LOADING, player.portalState);
    }

    @Test
    public void portalErrorOffTvShowsAToast() {
        launch();
        hostLookupError(app.getString(R.string.server_url));
        assertEquals(app.getString(R.string.error_loading_portal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void errorsOfOtherHostsAndMissingImageHostsAreIgnored() {
        launch();
        // The script is captured before the errors so that any sendError call would make lastJs()
        // differ from it.
        String before = lastJs();
        hostLookupError("https://cdn.example.test/app.js");
        // This URL is under the portal address but points at an image, and like the other host it
        // must set no flag and show no toast.
        hostLookupError(app.getString(R.string.server_url) + "img/logo.png");

        assertFalse(player.portalLoadingFailed);
        assertEquals(before, lastJs());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keyPressWhileLoadingOpensTheLoadingDialog() {
        launch();
        // A key press is consumed while the portal is still loading, and the loading dialog opens
        // in its place.
        assertTrue(player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN)));
        assertEquals(app.getString(R.string.loading_message), message(latestDialog()));
    }

    @Test
    public void sslErrorAsksTheUserUnlessAlwaysIgnored() {
        launch();
        // Shadow.newInstanceOf makes a handler without its constructor, so shadowOf(handler) can
        // record whether proceed was called.
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        SslError error = new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, app.getString(R.string.server_url));
        web.getWebViewClient().onReceivedSslError(portal, handler, error);
        AlertDialog dialog = latestDialog();
        assertTrue(message(dialog).startsWith(app.getString(R.string.error_ssl_untrusted)));
        // The neutral button both proceeds and stores preferenceSslErrorIgnore as true, which is
        // why the second error below needs no dialog.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(handler).wasProceedCalled());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("preferenceSslErrorIgnore", false));

        // Clearing the tracked dialog makes the null check below see only a dialog that the second
        // error might show.
        ShadowDialog.reset();
        SslErrorHandler next = Shadow.newInstanceOf(SslErrorHandler.class);
        web.getWebViewClient().onReceivedSslError(portal, next, error);
        assertTrue(shadowOf(next).wasProceedCalled());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    @Config(qualifiers = "television")
    public void noNetworkOnTvOffersRetryAfterTenSeconds() {
        // With no active network set before launch, the player waits before it offers a retry.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        launch();
        idleFor(9_000);
        assertNull(ShadowDialog.getLatestDialog());

        // At 9 s no dialog exists and at 10.5 s it does, so the delay falls between those two
        // points.
        idleFor(1_500);
        assertEquals(app.getString(R.string.retry_message), message(latestDialog()));
    }
}
