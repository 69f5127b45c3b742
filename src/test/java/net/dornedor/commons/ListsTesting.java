/*
 * Helpers shared by the history and bookmark screen tests under Robolectric. idle drains the
 * paused main looper, and clickText and swipeOpen call it after acting so that posted work has run
 * before the test asserts. findText walks a view tree depth-first, and clickText uses it on a
 * dialog's decor view, often the one latestDialog returns.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.util.Calendar;

import org.robolectric.shadows.ShadowDialog;

/** What the history and bookmark screen tests share: finding and touching views. */
final class ListsTesting {
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86400000L;

    private ListsTesting() {
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Local midnight of the day daysAgo days back, plus hours. */
    static long dayAt(int daysAgo, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Fields are zeroed before the day shift so the result starts from local midnight;
        // dayAt(1, 2) gives yesterday's midnight plus two hours.
        calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTimeInMillis();
    }

    static Dialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        return dialog;
    }

    /** Clicks the view showing text in the dialog. */
    static void clickText(Dialog dialog, CharSequence text) {
        View view = findText(dialog.getWindow().getDecorView(), text.toString());
        assertNotNull("no " + text, view);
        view.performClick();
        idle();
    }

    static View findText(View view, String text) {
        // Only a shown TextView whose whole text equals the target matches. The search goes
        // depth-first in child order and returns the first hit, or null when nothing matches.
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A finger swiping the row to the left, far enough to open it. */
    static void swipeOpen(SwipeLayout layout) {
        // Down at x 250, a move to 200 and up at 100, all at y 10 and 10 ms apart: a 150 pixel
        // drag to the left.
        long time = SystemClock.uptimeMillis();
        float y = 10;
        float[] xs = {250, 200, 100};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Every event shares the down time, and each is recycled once it has been dispatched.
            MotionEvent event = MotionEvent.obtain(time, time + i * 10, actions[i], xs[i], y, 0);
            layout.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }
}
