package net.dornedor;

import android.view.View;

import net.dornedor.commons.BookmarkActivity;

/** The toolbar's navigation arrow: closes the bookmarks screen. */
public final class BookmarkNavigationListener implements View.OnClickListener {
    public final BookmarkActivity activity;

    /** @param index which of the screen's listeners this is; there is only one (0) */
    public BookmarkNavigationListener(BookmarkActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
