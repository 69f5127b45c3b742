/*
 * A long press on a row enters selection mode through the toolbar's select item, unless the screen
 * is already in it. It then adds that row's bookmark to the selection once and has the adapter
 * rebind the row.
 */
package net.dornedor;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import net.dornedor.commons.BookmarkActivity;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.pixiver.R;

/** A long press on a row starts selection mode (as the select menu item does) with that row selected. */
public final class BookmarkLongPressAction extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final BookmarkActivity activity;

    public BookmarkLongPressAction(BookmarkActivity activity) {
        super(2);
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        BookmarkActivity.BookmarkAdapter adapter = activity.adapter;
        // Entering selection mode goes through onOptionsItemSelected so the screen switches the
        // same way as for the menu item; if the toolbar menu has no such item, the press does
        // nothing.
        if (!activity.selectionMode) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            MenuItem select = toolbar.getMenu().findItem(R.id.action_select);
            if (select == null) return VoidResult.INSTANCE;
            activity.onOptionsItemSelected(select);
        }
        Bookmark bookmark = adapter.bookmarks.get(position);
        // The contains check keeps a bookmark from being listed twice when its row is long-pressed
        // again.
        if (!adapter.selectedItems.contains(bookmark)) adapter.selectedItems.add(bookmark);
        adapter.notifyItemChanged(position);
        return VoidResult.INSTANCE;
    }
}
