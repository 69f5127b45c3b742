/*
 * Fills a bookmark row's thumbnail. It first tries the cached image for the bookmark's work id
 * through CachedThumbnailLookup, which is given a ThumbnailApplier for this row and holder. Only
 * when that lookup reports false does it download the image into the app's cache directory. The
 * download listener hands the result back through a callback wrapping the same lookup.
 */
package net.dornedor.commons;

import androidx.recyclerview.widget.RecyclerView;

import net.dornedor.CachedThumbnailLookup;
import net.dornedor.NullaryFunction;
import net.dornedor.LambdaBase;
import net.dornedor.ThumbnailDownloadCallback;
import net.dornedor.ThumbnailDownloadListener;
import net.dornedor.VoidResult;
import net.dornedor.commons.ObjectBox.Bookmark;

/** Loads a bookmark's thumbnail, from cache or by downloading it. */
public final class ThumbnailTask extends LambdaBase implements NullaryFunction {
    public final BookmarkActivity activity;
    public final Bookmark bookmark;
    public final RecyclerView.ViewHolder viewHolder;

    public ThumbnailTask(
            RecyclerView.ViewHolder viewHolder, BookmarkActivity activity, Bookmark bookmark) {
        super(0);
        this.activity = activity;
        this.bookmark = bookmark;
        this.viewHolder = viewHolder;
    }

    @Override
    public Object invoke() {
        ThumbnailApplier applier = new ThumbnailApplier(viewHolder, activity, bookmark);
        final var workId = bookmark.workId;
        if (workId != null) {
            var lookup = new CachedThumbnailLookup(activity, applier);
            final var result = lookup.tryLoad(workId);
            // A download needs both the work id, read again from the bookmark, and a thumbnail
            // URL; if either is null, nothing is fetched. In every case the task returns the
            // shared void value.
            if (!result.booleanValue()) {
                final var loader = ThumbnailLoader.INSTANCE;
                final var cacheDir = activity.getCacheDir();
                var callback = new ThumbnailDownloadCallback(lookup);
                final var currentWorkId = bookmark.workId;
                if (currentWorkId != null) {
                    final var thumbUrl = bookmark.thumbUrl;
                    if (thumbUrl != null) {
                        loader.download(currentWorkId, thumbUrl, bookmark.url, cacheDir,
                                new ThumbnailDownloadListener(currentWorkId, callback));
                    }
                }
            }
        }
        return VoidResult.INSTANCE;
    }
}
