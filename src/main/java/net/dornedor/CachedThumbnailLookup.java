package net.dornedor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

import net.dornedor.commons.BookmarkActivity;
import net.dornedor.commons.ThumbnailApplier;
import net.dornedor.commons.ThumbnailLoader;

/** Looks for a work's thumbnail in the cache dir and hands a decoded one to the applier. */
public final class CachedThumbnailLookup {
    public final BookmarkActivity activity;
    public final ThumbnailApplier applier;

    public CachedThumbnailLookup(BookmarkActivity activity, ThumbnailApplier applier) {
        this.activity = activity;
        this.applier = applier;
    }

    /** True when the cached file exists and decodes (the applier then has it), else false. */
    public Boolean tryLoad(String workId) {
        File file = ThumbnailLoader.cacheFile(activity.getCacheDir(), workId);
        if (!file.isFile()) return Boolean.FALSE;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap == null) return Boolean.FALSE;
        applier.apply(bitmap);
        return Boolean.TRUE;
    }
}
