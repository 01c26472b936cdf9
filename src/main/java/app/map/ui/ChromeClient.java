package app.map.ui;

import android.webkit.WebChromeClient;

/**
 * The WebChromeClient that every WebView of the app is given; the pages' dialogs and progress use
 * its default handling.
 */
public class ChromeClient extends WebChromeClient {
}
