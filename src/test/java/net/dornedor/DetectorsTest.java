/*
 * Tests DoubleClickDetector and KeyboardVisibilityDetector under Robolectric, driving the main
 * looper and the screen height by hand and writing each callback into events.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DetectorsTest {
    private final StringBuilder events = new StringBuilder();

    @Test
    public void doubleClickDetectorTellsSingleFromDoubleClicks() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(new DoubleClickDetector(new DoubleClickDetector.DoubleClickCallback() {
            public void onSingleClick() { events.append("single "); }
            public void onDoubleClick() { events.append("double "); }
        }));
        // One click then 300 ms of idle counts as a single click; two clicks with no idle between
        // them count as one double click once the looper idles again.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        view.performClick();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("single double ", events.toString());
    }

    @Test
    public void keyboardVisibilityDetectorTellsShownFromHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KeyboardVisibilityDetector detector = new KeyboardVisibilityDetector(activity);
        detector.listener = new KeyboardVisibilityDetector.KeyboardListener() {
            public void onKeyboardShown() { events.append("shown "); }
            public void onKeyboardHidden() { events.append("hidden "); }
        };
        View decor = activity.getWindow().getDecorView();
        // The first layout pass at the starting height reports nothing.
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        // Shrinking the height to 200dp reads as the keyboard taking space, and going back to
        // 640dp as the keyboard leaving.
        RuntimeEnvironment.setQualifiers("+h200dp");
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        RuntimeEnvironment.setQualifiers("+h640dp");
        decor.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("shown hidden ", events.toString());
    }
}
