package net.dornedor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

import net.dornedor.commons.MainActivity;

// JS object "__PIXIV_CRUSADER", on every page of the main screen.
public class PageBridge {
    public static final String START_PAGE = "file:///android_asset/pages/start.html";

    private final MainActivity activity;
    private final WebView webView;
    private final AtomicBoolean started = new AtomicBoolean();

    public PageBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // start.html calls this once shown: the account check, which then sets up the session (only once).
    @JavascriptInterface
    public void start() {
        activity.handler.post(() -> {
            if (START_PAGE.equals(webView.getUrl()) && !started.getAndSet(true))
                activity.verifyAccount();
        });
    }

    // A page's artwork menu: download all its pages, share or copy its link.
    @JavascriptInterface
    public void showArtworkOptions(String artworkId) {
        activity.handler.post(() -> MainActivity.showArtworkOptions(activity, artworkId));
    }

    // A page's picture, opened in the photo viewer.
    @JavascriptInterface
    public void openPhotoViewer(String imageUrl) {
        activity.handler.post(() -> MainActivity.openPhotoViewer(activity, imageUrl));
    }
}
