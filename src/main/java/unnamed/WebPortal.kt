package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.webkit.WebViewClient
import ru.weltarel.wolfy.tv.androidstb.view.ImpulsWebView

/**
 * The portal's web view: its settings, the page's bridge, loading state, focus, history and state.
 */
class WebPortal(val view: ImpulsWebView, bridge: PortalBridge?) {

    /**
     * If the caller passes no bridge, a new one is made for the view's own context.
     */
    val bridge: PortalBridge = bridge ?: PortalBridge(view.context)

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    fun load(url: String, client: WebViewClient) {
        // JavaScript, DOM storage and gesture-free playback are set before loadUrl, so the first
        // page already has them.
        view.settings.javaScriptEnabled = true
        view.settings.domStorageEnabled = true
        view.settings.mediaPlaybackRequiresUserGesture = false
        view.webViewClient = client
        // Added before loadUrl because a page sees only the interfaces that were added before it
        // loaded.
        view.addJavascriptInterface(bridge, PortalBridge.NAME)
        Logger.log("Portal: loading $url")
        view.loadUrl(url)
    }

    /** StbPlayer marks the portal as loading (the portal or a video retry) or not; it is logged. */
    fun setLoading(loading: Boolean) {
        Logger.log("Portal: loading state $loading")
    }

    /** Gives the page the key focus back. */
    fun updateFocus() {
        // Focus is asked for only when the view lacks it, so repeated keys don't re-request it.
        if (!view.hasFocus()) {
            view.requestFocus()
        }
    }

    fun stop() {
        view.stopLoading()
    }

    /** Whether there is a page to go back to before the portal's own address. */
    fun canGoBack(context: Context): Boolean =
        view.canGoBack() && view.url != TvDeviceHelper.getServerUrl(context)

    fun goBack() {
        view.goBack()
    }

    /** Keys are meant for the page: it takes the focus when a key arrives. */
    fun onKeyEvent(event: KeyEvent) {
        updateFocus()
    }

    fun checkAttached(callback: (Boolean) -> Unit) {
        // Answers synchronously: the callback has run before this returns.
        callback(view.isAttachedToWindow)
    }

    fun saveState(outState: Bundle) {
        view.saveState(outState)
    }

    fun restoreState(savedInstanceState: Bundle) {
        view.restoreState(savedInstanceState)
    }

    fun setAlphaLevel(alphaLevel: Float) {
        view.alpha = alphaLevel
    }
}
