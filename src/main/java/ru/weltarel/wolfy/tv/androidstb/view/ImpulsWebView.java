/*
 * WebView whose scroll position stays fixed, because scrollTo and computeScroll do nothing and
 * over-scroll is refused. loadUrl posts each load to the view's message queue and enables cookies
 * right after the load starts. An optional listener is told each time the view is attached to a
 * window.
 */
package ru.weltarel.wolfy.tv.androidstb.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebView;

import kotlin.jvm.internal.Intrinsics;

/**
 * The class is responsible for rendering the page.
 * Scrolling is disabled.
 */
public final class ImpulsWebView extends WebView {
    public interface AttachedListener {
        void onAttached();
    }

    private AttachedListener onAttachedListener;

    public ImpulsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Empty override, so every scrollTo request leaves the view at its current offset.
     */
    @Override
    public void scrollTo(int x, int y) {

    }

    /**
     * Also empty, so scroller animations never advance the scroll position.
     */
    @Override
    public void computeScroll() {

    }

    public ImpulsWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public AttachedListener getOnAttachedListener() {
        return onAttachedListener;
    }

    public void setOnAttachedListener(AttachedListener attachedListener) {
        this.onAttachedListener = attachedListener;
    }

    @Override
    public void loadUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Posting runs the load on the UI thread after pending messages, so callers on any thread
        // can use loadUrl.
        post(() -> {
            super.loadUrl(url);
            enableThirdPartyCookies();
        });
    }

    /**
     * enables cookies in the webview, third-party ones where supported
     */

    private void enableThirdPartyCookies() {
        // Third-party cookie control exists from API 21 onward; below that, only general cookie
        // acceptance is turned on.
        if (Build.VERSION.SDK_INT >= 21) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fires on every attach, including re-attaching after removal, but only if a listener was
        // set beforehand.
        if (this.onAttachedListener != null) {
            AttachedListener attachedListener = this.onAttachedListener;
            if (attachedListener != null) {
                attachedListener.onAttached();
            }
        }
    }

    @Override
    public boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Returning false reports no over-scroll and skips the base class's scroll adjustment.
        return false;
    }

}
