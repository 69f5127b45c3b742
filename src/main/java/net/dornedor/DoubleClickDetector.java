/*
 * Turns raw clicks into single or double click callbacks: each click raises a counter and posts
 * handleClicks 200 ms later on a Handler tied to the constructing thread's Looper.
 */
package net.dornedor;

import android.os.Handler;
import android.view.View;

final public class DoubleClickDetector implements View.OnClickListener {
    private int clickCount = 0;
    private Handler handler;
    private DoubleClickCallback listener;

    public DoubleClickDetector(DoubleClickCallback listener) {
        this.listener = listener;
        handler = new Handler();
    }

    @Override
    public void onClick(View v) {
        clickCount++;
        handler.postDelayed(this::handleClicks, 200);
    }

    private void handleClicks() {
        if (clickCount == 1) {
            listener.onSingleClick();
        } else if (clickCount == 2) {
            listener.onDoubleClick();
        }
        // Drops the runs still pending, so two quick clicks report one double and three or more
        // report nothing.
        handler.removeCallbacksAndMessages(null);
        clickCount = 0;
    }

    public interface DoubleClickCallback {
        void onSingleClick();
        void onDoubleClick();
    }
}
