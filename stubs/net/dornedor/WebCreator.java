// Stand-in (web-view library, see WebAgent): adds the WebView and its indicator to the parent.
package net.dornedor;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WebCreator {
    public final WebView webView;
    private final WebAgent.Builder builder;
    private final Indicator indicator;

    public WebCreator(WebAgent.Builder builder, WebView webView, Indicator indicator) {
        this.builder = builder;
        this.webView = webView;
        this.indicator = indicator;
    }

    void create() {
        if (builder.parent == null)
            return;
        ViewGroup.LayoutParams params = builder.layoutParams != null ? builder.layoutParams
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout frame = new FrameLayout(builder.activity);
        frame.addView(webView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (indicator != null)
            frame.addView(indicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    (int) (3 * builder.activity.getResources().getDisplayMetrics().density)));
        int index = Math.min(builder.index, builder.parent.getChildCount());
        builder.parent.addView(frame, index, params);
    }
}
