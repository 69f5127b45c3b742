package net.dornedor;

import android.os.Handler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

/**
 * Receives the answer of the player page's adjust(): "true" once it has fitted its frames to the
 * window. Any other answer (the page or its first frame had not loaded yet) asks again a little
 * later, while the view is still shown.
 */
public final class AdjustCallback implements ValueCallback<String> {
    private static final long RETRY_DELAY = 200L;

    public final Handler handler;
    public final WebView view;

    public AdjustCallback(Handler handler, WebView view) {
        this.handler = handler;
        this.view = view;
    }

    @Override
    public void onReceiveValue(String value) {
        if ("true".equals(value)) return;
        handler.postDelayed(() -> {
            if (view.isAttachedToWindow()) view.evaluateJavascript("javascript:adjust()", this);
        }, RETRY_DELAY);
    }
}
