/*
 * Infers soft keyboard visibility from the height of the visible window frame, rechecked after
 * every global layout of the decor view. The first measurement only sets a baseline; a drop of
 * more than 200 pixels reports shown, a rise of more than 200 reports hidden, and a null listener
 * is skipped.
 */
package net.dornedor;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;

final class KeyboardVisibilityDetector {

    private View decorView;
    private int lastHeight;

    KeyboardVisibilityDetector(final Activity activity) {
        decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver()
                .addOnGlobalLayoutListener(() -> onLayoutChanged());
    }

    public interface KeyboardListener {
        void onKeyboardShown();
        void onKeyboardHidden();
    }

    KeyboardListener listener;

    private void onLayoutChanged() {
        Rect r = new Rect();
        decorView.getWindowVisibleDisplayFrame(r);

        int nowHeight = r.height();

        if (lastHeight != 0) {

            if (lastHeight == nowHeight) return;
            // Smaller changes keep the old baseline, so from 1000 a shift to 850 and then to 700
            // reports shown at the second step.
            if (lastHeight - nowHeight > 200) {

                if (listener != null) listener.onKeyboardShown();
                lastHeight = nowHeight;
            } else if (nowHeight - lastHeight > 200) {

                if (listener != null) listener.onKeyboardHidden();
                lastHeight = nowHeight;
            }

        } else lastHeight = nowHeight;
    }
}
