// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by Maven Central): an
// ImageView whose picture is shown through a zoom matrix ("supp matrix"). A double tap zooms to
// the medium scale and back, a single fling goes to the OnSingleFlingListener, a single tap and a
// long press to the view's click and long-click listeners. Pinch zoom is left out.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    public interface OnSingleFlingListener {
        boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
    }

    private final Matrix suppMatrix = new Matrix();
    private final GestureDetector gestures;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private OnSingleFlingListener flingListener;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return flingListener != null && flingListener.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                Matrix zoom = new Matrix();
                float[] values = new float[9];
                suppMatrix.getValues(values);
                if (values[Matrix.MSCALE_X] < mediumScale)
                    zoom.setScale(mediumScale, mediumScale, e.getX(), e.getY());
                setSuppMatrix(zoom);
                return true;
            }
        });
    }

    public void setMediumScale(float scale) {
        mediumScale = scale;
    }

    public void setMaximumScale(float scale) {
        maximumScale = scale;
    }

    public void setOnSingleFlingListener(OnSingleFlingListener listener) {
        flingListener = listener;
    }

    public void getSuppMatrix(Matrix matrix) {
        matrix.set(suppMatrix);
    }

    /** Shows the picture through matrix; a scale above the maximum is held at the maximum. */
    public boolean setSuppMatrix(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        suppMatrix.set(matrix);
        if (values[Matrix.MSCALE_X] > maximumScale)
            suppMatrix.postScale(maximumScale / values[Matrix.MSCALE_X], maximumScale / values[Matrix.MSCALE_X]);
        setImageMatrix(suppMatrix);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
