package net.dornedor;

import android.view.View;
import android.widget.CheckBox;

import net.dornedor.commons.BookmarkActivity;

/** A row's check box: adds its bookmark to the selection or takes it out. */
public final class BookmarkCheckListener implements View.OnClickListener {
    public final BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder;
    public final BookmarkActivity.BookmarkAdapter adapter;

    /** @param index which of the row's listeners this is; there is only one (0) */
    public BookmarkCheckListener(BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder, int index,
            BookmarkActivity.BookmarkAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        if (((CheckBox) view).isChecked()) {
            if (!adapter.selectedItems.contains(holder.boundBookmark)) adapter.selectedItems.add(holder.boundBookmark);
        } else {
            adapter.selectedItems.remove(holder.boundBookmark);
        }
    }
}
