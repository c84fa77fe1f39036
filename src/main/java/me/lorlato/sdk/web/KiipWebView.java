package me.lorlato.sdk.web;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows a reward page; the page is driven by JavaScript.
 */
public final class KiipWebView extends WebView {

    public KiipWebView(Context context) {
        super(context);
        // JavaScript is on from construction, before any page loads.
        getSettings().setJavaScriptEnabled(true);
    }
}
