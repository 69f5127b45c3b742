package net.dornedor;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dornedor.commons.HistoryActivity;
import net.dornedor.commons.MainActivity;

// Page events of the main screen's WebView.
public class MainWebViewClient extends WebViewClient {
    private final MainActivity activity;
    private final AppWebView webView;

    public MainWebViewClient(MainActivity activity, AppWebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    // Web and internal pages load here (with the bridges they may have); the app's own links and
    // other apps' links open directly.
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String url = uri.toString();
        if ("pxvr://prem-act/".equals(url))
            activity.openUrl(url);
        else if (AppConfig.isInternalPage(url) || AppConfig.schemes.contains(uri.getScheme())) {
            activity.updateJsBridge(url, AppConfig.proxyEnabled);
            return false;
        } else
            activity.openUri(uri);
        return true;
    }

    // While a page loads, its scrolling doesn't switch pull to refresh.
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        webView.trackScroll = false;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        webView.trackScroll = true;
        activity.refreshLayout.finishRefresh();
        activity.refreshLayout.setEnableRefresh(webView.getScrollY() == 0);
        activity.historyEntity = HistoryActivity.recordVisit(activity.historyEntity, view.getTitle(), url);
    }
}
