// Stand-in for SmartRefreshLayout (com.scwang.smartrefresh), which these machines cannot fetch: a
// pull-to-refresh container with only the members the main and premium screens use. Pulling the
// content down past the header height, while refresh is enabled, starts a refresh (onRefresh);
// autoRefresh() starts one at once, autoRefresh(..., true) shows one without calling back;
// finishRefresh ends it. Header moves are reported to onHeaderMoving.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.listener.OnMultiPurposeListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    /** The spinner shown above the content while it is pulled down or refreshing. */
    public static class Header extends ProgressBar implements RefreshHeader {
        public Header(Context context) {
            super(context);
        }
    }

    public OnMultiPurposeListener multiPurposeListener;
    public boolean attachedToWindow;
    /**
     * Never read in this stub: the content and header jump straight to each new offset, whereas
     * SmartRefreshLayout animates the rebound over this many milliseconds.
     */
    public int reboundDuration = 300;
    public float headerMaxDragRate = 2.5f;
    public int headerHeight;
    public boolean refreshing;

    private OnRefreshListener refreshListener;
    private boolean enableRefresh = true;
    private final Header header;
    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private int offset;
    private final Runnable finishTask = new Runnable() {
        @Override
        public void run() {
            refreshing = false;
            moveSpinner(0, false);
        }
    };
    private Runnable startTask;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = (int) (100 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new Header(context);
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedToWindow = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        attachedToWindow = false;
        removeCallbacks(startTask);
        removeCallbacks(finishTask);
        super.onDetachedFromWindow();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    public RefreshState getState() {
        return refreshing ? RefreshState.Refreshing : RefreshState.None;
    }

    /** Starts a refresh at once, unless one runs or refresh is off. */
    public boolean autoRefresh() {
        if (refreshing || !enableRefresh) {
            return false;
        }
        startRefresh(true);
        return true;
    }

    /** Starts a refresh after the delay; animationOnly shows it without calling onRefresh. */
    public boolean autoRefresh(int delayed, int duration, float dragRate, final boolean animationOnly) {
        // duration and dragRate are ignored here: after the delay the spinner jumps at once to
        // headerHeight, whereas SmartRefreshLayout animates it over duration milliseconds to
        // dragRate times the header height.
        if (refreshing) {
            return false;
        }
        removeCallbacks(startTask);
        startTask = new Runnable() {
            @Override
            public void run() {
                startTask = null;
                startRefresh(!animationOnly);
            }
        };
        postDelayed(startTask, delayed);
        return true;
    }

    public boolean finishRefresh() {
        return finishRefresh(true);
    }

    @Override
    public boolean finishRefresh(boolean success) {
        return finishRefresh(success ? 0 : 300, success, Boolean.FALSE);
    }

    @Override
    public boolean finishRefresh(int delayed, boolean success, Boolean noMoreData) {
        // A refresh still waiting to start is dropped as well.
        if (startTask != null) {
            removeCallbacks(startTask);
            startTask = null;
        }
        // success and noMoreData are ignored in this overload: no success or failure state is
        // shown and no footer is told there is no more data, unlike SmartRefreshLayout.
        removeCallbacks(finishTask);
        postDelayed(finishTask, delayed);
        return true;
    }

    private void startRefresh(boolean notify) {
        refreshing = true;
        moveSpinner(headerHeight, false);
        if (notify && refreshListener != null) {
            refreshListener.onRefresh(this);
        }
        if (notify && multiPurposeListener != null) {
            multiPurposeListener.onRefresh(this);
        }
    }

    private void moveSpinner(int spinner, boolean isDragging) {
        offset = spinner;
        header.setVisibility(spinner > 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header) {
                child.setTranslationY(spinner);
            }
        }
        if (multiPurposeListener != null) {
            multiPurposeListener.onHeaderMoving(header, isDragging, spinner * 1f / headerHeight, spinner, headerHeight, (int) (headerHeight * headerMaxDragRate));
        }
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child.canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing && enableRefresh && event.getY() - downY > touchSlop && contentAtTop()) {
            dragging = true;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    // The header follows the finger at half speed, up to the maximum drag.
                    moveSpinner((int) Math.min(Math.max(0, (event.getY() - downY) / 2), headerHeight * headerMaxDragRate), true);
                } else {
                    onInterceptTouchEvent(event);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (offset >= headerHeight && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        startRefresh(true);
                    } else {
                        moveSpinner(0, false);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
