/*
 * Shows a dialog for the tapped bookmark whose items toggle its favourite flag, copy its URL or
 * share it. Each label is added right before its action, which keeps the two lists in matching
 * order. The favourite toggle writes the change through AppState.bookmarkBox.
 */
package net.dornedor.commons;

import android.view.View;
import android.widget.Toast;

import net.dornedor.Callback2;
import net.dornedor.LambdaBase;
import net.dornedor.MessageDialogBuilder;
import net.dornedor.NetworkUtils;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Bookmark;

/** The more button: a bookmark's menu (favourite on/off, copy URL, share). */
public final class BookmarkMenuAction extends LambdaBase implements Callback2<View, Integer, VoidResult> {
    public final BookmarkActivity.BookmarkAdapter adapter;
    public final BookmarkActivity activity;

    public BookmarkMenuAction(BookmarkActivity.BookmarkAdapter adapter, BookmarkActivity activity) {
        // The 2 matches invoke's two parameters, view and position.
        super(2);
        this.adapter = adapter;
        this.activity = activity;
    }

    @Override
    public VoidResult invoke(View view, Integer position) {
        // The row is read once, when the menu opens. The three lambdas capture this Bookmark
        // object, so a later list refresh doesn't change which bookmark they act on.
        final Bookmark bookmark = adapter.bookmarks.get(position);
        MessageDialogBuilder menu = new MessageDialogBuilder(activity, null);
        menu.title = bookmark.title;
        menu.negativeText = activity.getText(R.string.cancel);
        // Turns off the message, positive button, input and checkbox, which leaves the title, the
        // items and the cancel text.
        menu.showMessage = false;
        menu.showPositiveButton = false;
        menu.showInput = false;
        menu.showCheckBox = false;

        // The label follows the current flag: a favourite gets the remove text and any other
        // bookmark gets the add text.
        menu.itemLabels.add(activity.getText(bookmark.favorite ? R.string.favorite_remove : R.string.favorite_add));
        menu.itemActions.add((dialog, actionView) -> {
            bookmark.favorite = !bookmark.favorite;
            // The flipped flag is stored before the favourites-only refresh below, so that refresh
            // sees the new value.
            AppState.bookmarkBox.put(bookmark);
            // With the favourites filter on, a bookmark taken out of favourites leaves the list.
            if (activity.favoritesOnly) {
                adapter.bookmarks = activity.queryBookmarks(null);
                adapter.notifyDataSetChanged();
            }
        });
        menu.itemLabels.add(activity.getText(R.string.copy_url));
        menu.itemActions.add((dialog, actionView) -> {
            NetworkUtils.copyToClipboard(activity, activity.getText(R.string.copy_url), bookmark.url);
            Toast.makeText(activity, activity.getString(R.string.url_copied), Toast.LENGTH_SHORT).show();
        });
        menu.itemLabels.add(activity.getText(R.string.common_share));
        menu.itemActions.add((dialog, actionView) -> NetworkUtils.share(activity, bookmark.url, bookmark.title));
        menu.show();
        return VoidResult.INSTANCE;
    }
}
