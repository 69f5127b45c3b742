/*
 * Handles a tap on a bookmark row. It reads the row's current adapter position and ignores rows
 * that are no longer bound. While selecting, it toggles the row's check box; otherwise it passes
 * the view and the position to the adapter's primary callback, if there is one.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.BookmarkActivity;

/** A tap on a row: toggles its check box while selecting, else runs the adapter's primary action. */
public final class BookmarkRowClickListener implements View.OnClickListener {
    public final BookmarkActivity.BookmarkAdapter adapter;
    public final BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder;

    public BookmarkRowClickListener(BookmarkActivity.BookmarkAdapter adapter,
            BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        // NO_POSITION means the row is being removed or rebound, so there is no item to act on.
        if (position == RecyclerView.NO_POSITION) return;
        if (adapter.selectable) {
            // performClick runs the check box's own click handling, as if the box itself had been
            // tapped.
            holder.checkBox.performClick();
        } else if (adapter.onPrimaryClick != null) {
            adapter.onPrimaryClick.invoke(view, position);
        }
    }
}
