/*
 * Adapts a no-argument function to PhotoView's single-fling callback, so any fling, whatever its
 * direction or speed, invokes it.
 */
package net.dornedor;

import android.view.MotionEvent;

import com.github.chrisbanes.photoview.PhotoView;

/**
 * A fling on a picture runs the function.
 */
public final class FlingListener implements PhotoView.OnSingleFlingListener {
    public final NullaryFunction<VoidResult> action;

    public FlingListener(NullaryFunction<VoidResult> action) {
        this.action = action;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        action.invoke();
        // True reports the fling as handled.
        return true;
    }
}
