package net.dornedor;

import android.content.Context;
import android.webkit.WebView;

// The main screen's WebView. Its constructor throws when the system WebView can't be loaded.
public class AppWebView extends WebView {
    // While true, scrolling to the top enables pull to refresh (MainActivity).
    public boolean trackScroll = true;

    public AppWebView(Context context) {
        super(context);
    }
}
