/*
 * Holds what one bookmark row's thumbnail needs. Each run builds a new ThumbnailTask from those
 * values and invokes it on the executor's thread.
 */
package net.dornedor;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.commons.BookmarkActivity;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ThumbnailTask;

/** A bookmark row's thumbnail load, run on the adapter's executor: runs a ThumbnailTask. */
public final class ThumbnailJob implements Runnable {
    public final String workId;
    public final Bookmark bookmark;
    public final BookmarkActivity activity;
    public final RecyclerView.ViewHolder holder;

    public ThumbnailJob(String workId, Bookmark bookmark, BookmarkActivity activity, RecyclerView.ViewHolder holder) {
        this.workId = workId;
        this.bookmark = bookmark;
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Only the holder, activity and bookmark are passed to the task.
        new ThumbnailTask(holder, activity, bookmark).invoke();
    }
}
