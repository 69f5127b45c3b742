package net.dornedor;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebView;

public final class WebViewCreator {
    private WebViewCreator() {
    }

    /**
     * A WebView in a context with the plain configuration (WebViewSupport.useFactory tells when
     * it is needed).
     */
    public static WebView create(Context context) {
        return new WebView(context.createConfigurationContext(new Configuration()));
    }
}
