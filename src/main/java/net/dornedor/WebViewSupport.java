package net.dornedor;

import android.os.Build;

public final class WebViewSupport {
    private WebViewSupport() {
    }

    /**
     * On Android 5 a WebView made in an AppCompat activity's context can't find its own
     * resources: WebViewCreator makes it there.
     */
    public static final boolean useFactory = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
}
