/*
 * Lets the user drag the controls panel by its handle. On touch-down it stores, on the pager, the
 * offset between the panel's translation and the finger's raw screen position. Each move then sets
 * the translation to the finger's position plus that offset, so the panel keeps the same point
 * under the finger.
 */
package net.dornedor;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.dornedor.commons.PhotoViewPager;

/**
 * Dragging the handle moves the controls panel. The pager's dragOffsetX/dragOffsetY keep the
 * offset between the finger and the panel.
 */
public final class ControlsTouchListener implements View.OnTouchListener {
    public final PhotoViewPager pager;
    public final LinearLayout layout;

    public ControlsTouchListener(PhotoViewPager pager, LinearLayout layout) {
        this.pager = pager;
        this.layout = layout;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN -> {
                // Raw screen coordinates are used because the handle moves with the panel. For
                // example, translation 50 with the finger at 300 stores -250, so a move to 320
                // gives a translation of 70.
                pager.dragOffsetX = layout.getTranslationX() - event.getRawX();
                pager.dragOffsetY = layout.getTranslationY() - event.getRawY();
            }
            case MotionEvent.ACTION_MOVE -> {
                layout.setTranslationX(event.getRawX() + pager.dragOffsetX);
                layout.setTranslationY(event.getRawY() + pager.dragOffsetY);
            }
        }
        // Consuming every event, including the down event, keeps the following move events coming
        // to this listener.
        return true;
    }
}
