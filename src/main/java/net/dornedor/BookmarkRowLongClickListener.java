/*
 * Handles a long press on a bookmark row. Outside selection mode it hands the view and the row's
 * position to the adapter's tertiary callback. It consumes the press whenever the row still has a
 * position.
 */
package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.BookmarkActivity;

/** A long press on a row runs the adapter's third action, except while selecting. */
public final class BookmarkRowLongClickListener implements View.OnLongClickListener {
    public final BookmarkActivity.BookmarkAdapter adapter;
    public final BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder;

    public BookmarkRowLongClickListener(BookmarkActivity.BookmarkAdapter adapter,
            BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        int position = holder.getAdapterPosition();
        // Returning false for an unbound row leaves the long press unconsumed.
        if (position == RecyclerView.NO_POSITION) return false;
        if (!adapter.selectable && adapter.onTertiaryClick != null) {
            adapter.onTertiaryClick.invoke(view, position);
        }
        // Returns true even while selecting or with no callback, so a long press is never also
        // delivered as a tap.
        return true;
    }
}
