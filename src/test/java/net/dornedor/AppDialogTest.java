/*
 * Drives net.dornedor.AppDialog and the option dialog in net.dornedor.commons.view through
 * Robolectric on a plain Activity, recording callback calls in events and checking which buttons
 * are visible. The cases cover click order, a dialog that can't be cancelled, showing after
 * finish, and the checkbox report.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import net.dornedor.pixiver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDialogTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final StringBuilder events = new StringBuilder();

    @Test
    public void aClickDismissesFirstThenCallsItsOwnListener() {
        AppDialog.Builder builder = new AppDialog.Builder(activity);
        builder.addButton(R.string.ok, (dialog, v) -> events.append("first "));
        builder.addButton(R.string.cancel, (dialog, v) -> events.append("second showing=" + dialog.isShowing()));
        builder.dialog.show();

        // Child 1 of optionLayout is the second added button; only its listener runs, and it sees
        // the dialog already dismissed.
        builder.dialog.optionLayout.getChildAt(1).performClick();

        assertEquals("second showing=false", events.toString());
    }

    @Test
    public void notCancelableHidesCancelAndSwallowsKeys() {
        AppDialog dialog = new AppDialog(activity, null);
        dialog.cancelable = false;
        dialog.show();

        // Enter is consumed and Back leaves the dialog open, because cancelable is false.
        assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER)));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_dlg_cancel).getVisibility());
    }

    @Test
    public void showDoesNothingOnceTheActivityIsFinishing() {
        // Finishing the activity first makes show a no-op.
        activity.finish();
        AppDialog dialog = new AppDialog(activity, null);

        dialog.show();

        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionDialogHasNoOkAndReportsTheCheckbox() {
        net.dornedor.commons.view.AppDialog.Builder builder = new net.dornedor.commons.view.AppDialog.Builder(activity);
        net.dornedor.commons.view.AppDialog dialog = builder.dialog;
        // With showCancel false and no OK button, neither yes/no button shows, and a checkbox
        // click reports the new state true.
        dialog.showCancel = false;
        dialog.showCheckBox = true;
        dialog.onCheckChanged = (d, v) -> events.append("checked=" + d.checked);
        builder.addButton(R.string.ok, (d, v) -> VoidResult.INSTANCE);
        dialog.show();

        dialog.checkBox.performClick();

        assertEquals("checked=true", events.toString());
        LinearLayout yesNo = dialog.findViewById(R.id.ll_dlg_btn_yorn);
        assertEquals(View.GONE, yesNo.findViewById(R.id.btn_dlg_ok).getVisibility());
        assertEquals(View.GONE, yesNo.findViewById(R.id.btn_dlg_cancel).getVisibility());
    }
}
