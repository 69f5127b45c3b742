// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by Maven Central): an
// ImageView whose picture is shown through a zoom matrix ("supp matrix"). A double tap zooms to
// the medium scale and back, a single fling goes to the OnSingleFlingListener, a single tap and a
// long press to the view's click and long-click listeners, a change of zoom to the
// OnScaleChangedListener. Pinch zoom is left out.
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

    public interface OnScaleChangedListener {
        void onScaleChange(float scaleFactor, float focusX, float focusY);
    }

    public final PhotoViewAttacher attacher = new PhotoViewAttacher(this);
    private final GestureDetector gestures;
    private float mediumScale = 1.75f;
    private float maximumScale = 3f;
    private OnSingleFlingListener flingListener;
    private OnScaleChangedListener scaleListener;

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
                attacher.suppMatrix.getValues(values);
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

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        scaleListener = listener;
    }

    public void getSuppMatrix(Matrix matrix) {
        matrix.set(attacher.suppMatrix);
    }

    /** Shows the picture through matrix; a scale above the maximum is held at the maximum. */
    public boolean setSuppMatrix(Matrix matrix) {
        float[] values = new float[9];
        attacher.suppMatrix.getValues(values);
        float oldScale = values[Matrix.MSCALE_X];
        matrix.getValues(values);
        attacher.suppMatrix.set(matrix);
        if (values[Matrix.MSCALE_X] > maximumScale)
            attacher.suppMatrix.postScale(maximumScale / values[Matrix.MSCALE_X], maximumScale / values[Matrix.MSCALE_X]);
        attacher.applyMatrix();
        attacher.suppMatrix.getValues(values);
        if (scaleListener != null && values[Matrix.MSCALE_X] != oldScale)
            scaleListener.onScaleChange(values[Matrix.MSCALE_X] / oldScale, getWidth() / 2f, getHeight() / 2f);
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }
}
