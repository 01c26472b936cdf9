package app.map.ui;

import android.webkit.WebViewClient;

/**
 * The WebViewClient that every WebView of the app is given, so that links load in the WebView
 * itself; screens override its page callbacks.
 */
public class PageWebViewClient extends WebViewClient {
}
