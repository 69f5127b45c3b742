package net.dornedor;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.BookmarkActivity;

/** The more button behind a row runs the adapter's secondary action (the bookmark's menu). */
public final class BookmarkMoreClickListener implements View.OnClickListener {
    public final BookmarkActivity.BookmarkAdapter adapter;
    public final BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder;

    /** @param index which of the row's listeners this is; there is only one (0) */
    public BookmarkMoreClickListener(BookmarkActivity.BookmarkAdapter adapter, int index,
            BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View view) {
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || adapter.onSecondaryClick == null) return;
        holder.swipeLayout.close();
        adapter.onSecondaryClick.invoke(view, position);
    }
}
