// Stand-in (web-view library, see WebAgent): clears what the web pages stored.
package net.dornedor;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

public class WebDataCleaner {
    public static void clearWebView(Activity activity, WebView webView) {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        clearWebStorage(activity);
    }

    public static void clearWebStorage(Activity activity) {
        WebStorage.getInstance().deleteAllData();
        CookieManager.getInstance().removeAllCookies(null);
        WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
    }
}
