/*
 * Builds a DialogBuilder with only an item list and places its window at the top-right corner of
 * the screen, starting just below the anchor. Each menu item becomes a list entry whose listener
 * calls the item's action with this MenuDialog.
 */
package net.dornedor;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

/**
 * A menu shown as a dialog right under its anchor view: one button per item; a tap closes the
 * menu, then runs the item's action with (this dialog, the button).
 */
public class MenuDialog extends DialogBuilder {

    public static final class Item {
        public final CharSequence text;
        public final Callback2<? super MenuDialog, ? super View, ?> action;

        public Item(CharSequence text, Callback2<? super MenuDialog, ? super View, ?> action) {
            this.text = text;
            this.action = action;
        }
    }

    public final View anchor;

    public MenuDialog(Activity activity, View anchor, List<Item> menu, boolean dim) {
        super(activity, null);
        this.anchor = anchor;
        // Title, message, icon and both buttons are turned off, so the dialog shows only the item
        // list.
        this.dim = dim;
        showTitle = false;
        showMessage = false;
        showIcon = false;
        showPositive = false;
        showNegative = false;
        for (Item item : menu) {
            items.add(item.text);
            // The listener ignores the dialog argument it is given and passes this MenuDialog,
            // typed as the subclass, to the action.
            itemListeners.add((dialog, view) -> item.action.invoke(this, view));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int[] location = new int[2];
        // The anchor must be laid out when the dialog is created. Otherwise its location and
        // height are 0 and the menu sits at the very top.
        anchor.getLocationOnScreen(location);
        Window window = getWindow();
        window.setGravity(Gravity.TOP | Gravity.END);
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, y is the offset from the top of the screen. For example, an anchor at
        // screen y 200 with height 56 gives y = 256, the anchor's bottom edge.
        params.y = location[1] + anchor.getHeight();
        window.setAttributes(params);
    }
}
