// Stand-in for the pull-to-refresh library (SmartRefreshLayout-like) that no registry serves: only
// the members the app calls. A pull down past a threshold while enabled starts a refresh: a spinner
// shows and the listener runs until finishRefresh().
package net.dornedor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class RefreshLayout extends FrameLayout {
    public interface OnRefreshListener {
        void onRefresh(RefreshLayout layout);
    }

    private OnRefreshListener listener;
    private boolean refreshEnabled = true;
    private RefreshState state = RefreshState.None;
    private final ProgressBar spinner;
    private final int threshold;
    private float downY = -1;

    public RefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        threshold = ViewConfiguration.get(context).getScaledTouchSlop() * 8;
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    public RefreshState getState() {
        return state;
    }

    public void autoRefresh() {
        if (!refreshEnabled || state == RefreshState.Loading)
            return;
        state = RefreshState.Loading;
        spinner.setVisibility(View.VISIBLE);
        if (listener != null)
            listener.onRefresh(this);
    }

    public void finishRefresh() {
        state = RefreshState.None;
        spinner.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = refreshEnabled ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && ev.getY() - downY > threshold) {
                    downY = -1;
                    autoRefresh();
                }
                break;
            default:
                downY = -1;
        }
        return false;
    }
}
