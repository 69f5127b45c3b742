package net.dornedor;

import android.view.View;

import net.dornedor.commons.BookmarkActivity;

/** A tap on the toolbar scrolls the bookmark list back to the top. */
public final class BookmarkToolbarListener implements View.OnClickListener {
    public final BookmarkActivity activity;

    /** @param index which of the screen's listeners this is; there is only one (0) */
    public BookmarkToolbarListener(BookmarkActivity activity, int index) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.binding.list.smoothScrollToPosition(0);
    }
}
