// Stand-in (web-view library, see WebAgent): loads on the WebView, from the main thread.
package net.dornedor;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Map;

public class UrlLoader {
    private final WebView webView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UrlLoader(WebView webView) {
        this.webView = webView;
    }

    public void loadUrl(String url, Map<String, String> headers) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> loadUrl(url, headers));
            return;
        }
        if (headers == null)
            webView.loadUrl(url);
        else
            webView.loadUrl(url, headers);
    }

    public void reload() {
        if (Looper.myLooper() != Looper.getMainLooper())
            handler.post(this::reload);
        else
            webView.reload();
    }

    public void stopLoading() {
        if (Looper.myLooper() != Looper.getMainLooper())
            handler.post(this::stopLoading);
        else
            webView.stopLoading();
    }
}
