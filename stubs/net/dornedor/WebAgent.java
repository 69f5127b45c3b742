// Stand-in for the renamed web-view library (AgentWeb-like) that no registry serves: only the
// members the app calls. It puts the app's WebView into its parent, sets its clients and an
// indicator, and loads pages on the WebView itself.
package net.dornedor;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebAgent {
    public static class Builder {
        public final Activity activity;
        public ViewGroup parent;
        public ViewGroup.LayoutParams layoutParams;
        public int index = -1;
        public boolean useIndicator;
        public WebView webView;
        public WebViewClient webViewClient;
        public WebChromeClient chromeClient;
        public AgentWebClient.OpenMode openMode;
        public int tag;

        public Builder(Activity activity) {
            this.activity = activity;
        }
    }

    // Lays the agent out once: prepare() may be called again until ready.
    public static class Prepared {
        public final WebAgent agent;
        public boolean ready;

        public Prepared(WebAgent agent) {
            this.agent = agent;
        }

        public void prepare() {
            if (ready)
                return;
            agent.webCreator.create();
            ready = true;
        }
    }

    public final Activity activity;
    public final UrlLoader urlLoader;
    public final WebCreator webCreator;
    public final IndicatorHolder indicatorHolder;
    public final WebLifecycle lifecycle;
    public BackNavigator backNavigator;
    public BackHandler backHandler;
    public WebInterceptor interceptor;

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public WebAgent(Builder builder, WebInterceptor interceptor) {
        this.activity = builder.activity;
        this.interceptor = interceptor;
        WebView webView = builder.webView != null ? builder.webView : new WebView(builder.activity);
        if (builder.webViewClient != null)
            webView.setWebViewClient(builder.webViewClient);
        if (builder.chromeClient != null)
            webView.setWebChromeClient(builder.chromeClient);
        webView.getSettings().setJavaScriptEnabled(true);
        this.indicatorHolder = new IndicatorHolder(builder.useIndicator ? new Indicator(builder.activity) : null);
        this.webCreator = new WebCreator(builder, webView, indicatorHolder.indicator);
        this.urlLoader = new UrlLoader(webView);
        this.lifecycle = new WebLifecycle(webView);
    }
}
