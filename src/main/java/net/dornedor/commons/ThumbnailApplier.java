package net.dornedor.commons;

import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.ObjectBox.Bookmark;

/** Shows a loaded thumbnail in its row, on the main thread, if the row still shows that bookmark. */
public final class ThumbnailApplier {
    public final RecyclerView.ViewHolder viewHolder;
    public final BookmarkActivity activity;
    public final Bookmark bookmark;

    public ThumbnailApplier(RecyclerView.ViewHolder viewHolder, BookmarkActivity activity, Bookmark bookmark) {
        this.viewHolder = viewHolder;
        this.activity = activity;
        this.bookmark = bookmark;
    }

    public void apply(Bitmap bitmap) {
        BookmarkActivity.BookmarkAdapter.BookmarkViewHolder holder = (BookmarkActivity.BookmarkAdapter.BookmarkViewHolder) viewHolder;
        activity.mainHandler.post(() -> {
            // A recycled row may show another bookmark by now.
            if (holder.boundBookmark == bookmark) holder.thumbImage.setImageBitmap(bitmap);
        });
    }
}
