/*
 * Stand-in for com.daimajia.swipe.SwipeLayout (the library is not on Maven Central): a row whose
 * top view (the last child) slides sideways under the finger to show the views behind it, on the
 * side their layout_gravity names. Only the members the app calls, plus the touch handling.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private final List<SwipeListener> swipeListeners = new ArrayList<>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean leftSwipeEnabled = true;
    private boolean open;
    private boolean dragging;
    private float downX;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addSwipeListener(SwipeListener listener) {
        swipeListeners.add(listener);
    }

    public void removeAllSwipeListener() {
        swipeListeners.clear();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    /** Whether views behind on the left edge may be swiped open (by a swipe to the right). */
    public void setLeftSwipeEnabled(boolean enabled) {
        leftSwipeEnabled = enabled;
    }

    public void close() {
        close(true, true);
    }

    public void close(boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface != null) {
            if (smooth) surface.animate().translationX(0);
            else surface.setTranslationX(0);
        }
        if (open && notify) {
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onStartClose(this);
            for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onClose(this);
        }
        open = false;
    }

    private View getSurfaceView() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    /** Signed offset of the top view when open: negative when the views behind are on the right. */
    private int openOffset() {
        if (getChildCount() < 2) return 0;
        View behind = getChildAt(0);
        // Only child 0 and its horizontal gravity count here. A view behind at the top or bottom,
        // which the library can also drag open, is treated in this stub as being on the right.
        int gravity = Gravity.getAbsoluteGravity(((LayoutParams) behind.getLayoutParams()).gravity, getLayoutDirection());
        boolean leftEdge = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT;
        if (leftEdge) return leftSwipeEnabled ? behind.getWidth() : 0;
        return -behind.getWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop) {
            startDrag();
        }
        return dragging;
    }

    private void startDrag() {
        if (dragging) return;
        dragging = true;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (SwipeListener l : new ArrayList<>(swipeListeners)) {
            if (open) l.onStartClose(this);
            else l.onStartOpen(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = getSurfaceView();
        if (!swipeEnabled || surface == null) return super.onTouchEvent(ev);
        int full = openOffset();
        float dx = ev.getX() - downX + (open ? full : 0);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (Math.abs(ev.getX() - downX) > touchSlop) startDrag();
                if (!dragging) return true;
                int offset = (int) (full < 0 ? Math.max(full, Math.min(0, dx)) : Math.min(full, Math.max(0, dx)));
                surface.setTranslationX(offset);
                for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onUpdate(this, offset, 0);
                if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) return true;
                dragging = false;
                // Both velocities are always 0 in this stub, whereas the library reports the
                // drag's release velocity.
                for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onHandRelease(this, 0, 0);
                // Past half of the views behind it opens, else it falls back closed.
                if (full != 0 && Math.abs(offset) * 2 > Math.abs(full)) {
                    surface.setTranslationX(full);
                    boolean wasOpen = open;
                    open = true;
                    if (!wasOpen) for (SwipeListener l : new ArrayList<>(swipeListeners)) l.onOpen(this);
                } else {
                    close(false, true);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    close(false, true);
                }
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
