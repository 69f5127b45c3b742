// Stand-in (web-view library, see WebAgent): the WebView the activity pauses and resumes.
package net.dornedor;

import android.webkit.WebView;

public class WebLifecycle {
    public final WebView webView;

    public WebLifecycle(WebView webView) {
        this.webView = webView;
    }
}
