/*
 * Passes the portal WebView's page, error, resource and key events to the StbPlayer activity it
 * was built with, which supplies the state fields, dialogs and resource loader. A finished page
 * marks the portal LOADED and removes the progress bar. Load errors are logged through Logger and,
 * depending on the error code and the request URL, passed to the player's portalLoadingError or
 * handleWebClientError. SSL errors go to TvDeviceHelper together with the player's shared dialogs.
 * Resource requests are offered to the player's WebViewAssetLoader, and a key press after a failed
 * load asks the player to retry.
 */
package ru.weltarel.wolfy.tv.androidstb;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.weltarel.wolfy.tv.androidstb.view.StbDialogs;

import ru.weltarel.wolfy.tv.androidstb.util.NetworkChangeTracker;

import unnamed.LoadState;
import unnamed.Logger;
import unnamed.TvDeviceHelper;

class PortalWebClient extends WebViewClient {
    final StbPlayer player;

    PortalWebClient(StbPlayer player) {
        this.player = player;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Logger.log("Lifecycle: onPageFinished ");
        // Only LOADED is set here. INITIALIZED comes later from the player when the portal reports
        // that initialization is complete, so shouldOpenNotReachable still treats a LOADED page as
        // not ready.
        player.portalState = LoadState.LOADED;
        player.hideProgressBar();
        super.onPageFinished(view, url);
    }

    /**
     * Request-less error callback: every error here, whatever its URL or code, is reported at
     * ERROR level and counted as a portal load failure.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.log("Lifecycle: onReceivedError ");
        Exception ex = new Exception("Description:" + description + " errCode:" + errorCode + " fallingUrl:" + failingUrl);
        Logger.reportException(ex, Logger.Level.ERROR, player.getString(R.string.infra_error));
        player.portalLoadingError();
    }

    @Override
    public void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Logger.log("Lifecycle: onReceivedHttpError ");
        // The request getters are used only from Lollipop on. An exception thrown while building
        // the log text is swallowed, so logging cannot break the callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Log.d(player.getString(R.string.http_error_tag), "Received portal error. Method:" + request.getMethod()
                        + " URL:" + request.getUrl().toString() + " StatusCode: "
                        + errorResponse
                        .getStatusCode() + ", " + errorResponse.toString());

            } catch (Exception ex) {
                //ignore
            }
        }
        // HTTP error statuses are only logged; unlike the onReceivedError callbacks, they never
        // mark the portal as failed.
        super.onReceivedHttpError(view, request, errorResponse);
    }

    private String describeError(WebResourceError error) {
        return "description:" + error.getDescription() + " errorCode:" + error.getErrorCode();
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Dialogs are created lazily and stored on the player, so this client and the activity
        // share one StbDialogs instance.
        if (player.dialogs == null) {
            player.dialogs = new StbDialogs(player);
        }

        // TvDeviceHelper decides how to resolve the handler; the lambda it receives marks the
        // portal load as failed when it is invoked with a dialog.
        TvDeviceHelper.handleSslError(player, handler, error, player.dialogs, dialog -> player.portalLoadingError());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Logger.log("Lifecycle: onReceivedError ");

        // Level selection, traced: a timeout is CRITICAL whatever its URL. An error on another
        // host stays ERROR and is only reported. An error on the portal host with
        // ERROR_HOST_LOOKUP goes to handleWebClientError at ERROR. Any other portal-host error is
        // WARNING and counts as a failure only when the device is offline; for example, a refused
        // connection for a portal script while the network is up is just logged.
        Logger.Level logLevel = Logger.Level.ERROR;

        final int errorCode = error.getErrorCode();
        if (errorCode == WebViewClient.ERROR_TIMEOUT) {
            logLevel = Logger.Level.CRITICAL;
        } else {
            String requestUrl = request.getUrl().toString();
            // This is a prefix test against the configured server URL, so every path under that
            // server counts as a portal request.
            if (requestUrl.startsWith(TvDeviceHelper.getServerUrl(player))) {
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    player.handleWebClientError(error, request);
                } else {
                    logLevel = Logger.Level.WARNING;
                    if (!NetworkChangeTracker.Companion.isConnected(player.getApplicationContext())) {
                        player.portalLoadingError();
                    }
                }
            }
        }

        // The same message is sent both to Logger (with the chosen level) and to logcat under the
        // infra_error tag.
        Exception ex = new Exception(
                "Received portal error. Method:" + request.getMethod() + ", URL:" + request.getUrl().toString() +
                        " ErrorCode: " + errorCode + ", " + describeError(error) + " " + error.toString()
        );
        Logger.reportException(ex, logLevel, player.getString(R.string.infra_error));

        Log.e(
                player.getString(R.string.infra_error),
                "Received portal error. Method:" + request.getMethod() + " URL:" + request.getUrl().toString() +
                        " ErrorCode: " + errorCode + ", " + describeError(error) + " " + error.toString()
        );
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The asset loader answers requests under its configured path; when it returns null,
        // WebView fetches the URL normally.
        return player.resourceLoader.shouldInterceptRequest(request.getUrl());
    }

    /**
     * Older string-based overload; the URL is parsed to a Uri so both overloads share one loader
     * path.
     */
    @SuppressWarnings("deprecation")
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return player.resourceLoader.shouldInterceptRequest(Uri.parse(url));
    }

    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        // After a failed load, any key down while the portal is not INITIALIZED triggers a retry.
        // Returning false still lets WebView handle the key itself.
        if (player.portalLoadingFailed && event.getAction() == KeyEvent.ACTION_DOWN && player.portalState != LoadState.INITIALIZED) {
            player.retryPortalLoading();
            return false;
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }
}
