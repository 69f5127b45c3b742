/*
 * Checks three UiUtils helpers on a Robolectric activity. checkPermission lets a call through only
 * while AppState.featuresUnlocked holds; otherwise it shows an AppDialog with the unlocking
 * message. showTip shows a tip once per key. openUrl hands the link back as the activity's result
 * when a caller asked for one.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;

import net.dornedor.commons.AppState;
import net.dornedor.pixiver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void theGateStaysClosedWhileFeaturesAreLockedAndOffersTheUnlock() {
        // featuresUnlocked is static, so both values are set here rather than relying on earlier
        // tests.
        AppState.featuresUnlocked = true;
        assertTrue(UiUtils.checkPermission(activity));

        AppState.featuresUnlocked = false;
        assertFalse(UiUtils.checkPermission(activity));
        AppDialog dialog = (AppDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getText(R.string.unlocking_message), dialog.message);
    }

    @Test
    public void aTipShowsOncePerKey() {
        UiUtils.showTip(activity, "tip_test", "first");
        Dialog first = ShadowDialog.getLatestDialog();
        first.dismiss();

        UiUtils.showTip(activity, "tip_test", "again");

        // The second call made no dialog, so the latest one is still the first, dismissed tip.
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void openUrlHandsTheLinkBackToTheScreenThatAskedForAResult() {
        // A calling activity makes the screen look as if it was started for a result.
        shadowOf(activity).setCallingActivity(new ComponentName(activity, "net.dornedor.commons.MainActivity"));

        UiUtils.openUrl(activity, "https://www.pixiv.net/artworks/1", true);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The link comes back in extra "u", and the screen finishes.
        assertEquals("https://www.pixiv.net/artworks/1", shadowOf(activity).getResultIntent().getStringExtra("u"));
        assertTrue(activity.isFinishing());
    }
}
