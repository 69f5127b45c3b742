/*
 * Builds a dropdown under an anchor view from one item list. It tells icon items from text items
 * by the resource type of their resId. The constructor wires the icons already present in the
 * inflated layout. show() rebuilds the text rows and drops the window below the anchor. Choosing
 * an item flips a checkable item's flag, dismisses the window, then calls its listener. A row with
 * children swaps the visible rows for those children in the same window, with no way back to the
 * parent rows.
 */
package net.dornedor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

import net.dornedor.pixiver.R;

// The main screen's popup menu: a row of icons (items whose resId is a view id in popup_menu)
// above text rows (items whose resId is a string); a row with children opens them in its place.
public class MenuPopup {
    public static class Item {
        public final int resId;
        public final View.OnClickListener listener;
        public final boolean checkable;
        /**
         * This is mutable. choose() flips it on each tap of a checkable item, and the next
         * showRows reads it back.
         */
        public boolean checked;
        public List<Item> children;

        public Item(int resId, View.OnClickListener listener) {
            this(resId, listener, false, false);
        }

        public Item(int resId, View.OnClickListener listener, boolean checkable, boolean checked) {
            this.resId = resId;
            this.listener = listener;
            this.checkable = checkable;
            this.checked = checked;
        }
    }

    public final PopupWindow window;
    private final Activity activity;
    private final View anchor;
    private final List<Item> items;
    private final LinearLayout rows;

    public MenuPopup(Activity activity, View anchor, List<Item> items) {
        this.activity = activity;
        this.anchor = anchor;
        this.items = items;
        View content = LayoutInflater.from(activity).inflate(R.layout.popup_menu, null);
        this.rows = content.findViewById(R.id.popup_items);
        // The focusable flag lets the popup take touches and Back. The background drawable set
        // next is needed for the outside-touch setting to dismiss it.
        this.window = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.window.setBackgroundDrawable(new ColorDrawable(0xFF303030));
        this.window.setOutsideTouchable(true);
        // Each icon item's resId must be a view inside popup_menu. An id not found there gives a
        // null view and a NullPointerException here.
        for (Item item : items)
            if (isIcon(item))
                content.findViewById(item.resId).setOnClickListener(v -> this.choose(item, v));
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    public void show() {
        // Rows are rebuilt from the top-level items on every show, so a submenu opened before the
        // last dismiss is not kept.
        showRows(items);
        window.showAsDropDown(anchor, 0, 0, Gravity.END);
    }

    public void dismiss() {
        window.dismiss();
    }

    private boolean isIcon(Item item) {
        // getResourceTypeName throws Resources.NotFoundException for an id unknown to the app's
        // resources.
        return "id".equals(activity.getResources().getResourceTypeName(item.resId));
    }

    private void showRows(List<Item> list) {
        rows.removeAllViews();
        for (Item item : list) {
            if (isIcon(item))
                continue;
            TextView row = item.checkable ? new CheckBox(activity) : new TextView(activity);
            // This resolves resId as a string resource, so each non-icon item must use a string
            // id.
            row.setText(item.resId);
            if (item.children != null)
                row.append(" \u203a");
            if (item.checkable)
                ((CheckBox) row).setChecked(item.checked);
            row.setTextColor(Color.WHITE);
            row.setTextSize(16);
            // This converts 12dp to pixels. At a density of 2.0, the padding is 24px, with 48px on
            // the right.
            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad * 2, pad);
            row.setOnClickListener(v -> {
                // Opening children does not call choose(). The window stays open and the parent
                // row's listener and checked flag are left untouched.
                if (item.children != null)
                    showRows(item.children);
                else
                    this.choose(item, v);
            });
            rows.addView(row);
        }
    }

    private void choose(Item item, View v) {
        // The flag is flipped before the listener runs, so the listener sees the new state.
        if (item.checkable)
            item.checked = !item.checked;
        window.dismiss();
        if (item.listener != null)
            item.listener.onClick(v);
    }
}
