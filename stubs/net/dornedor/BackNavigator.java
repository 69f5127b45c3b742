// Stand-in (web-view library, see WebAgent): what Back acts on.
package net.dornedor;

import android.webkit.WebView;

public class BackNavigator {
    public final WebView webView;
    public final BackHandler backHandler;

    public BackNavigator(WebView webView, BackHandler backHandler) {
        this.webView = webView;
        this.backHandler = backHandler;
    }
}
