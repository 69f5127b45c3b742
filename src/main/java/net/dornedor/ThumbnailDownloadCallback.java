package net.dornedor;

/** After a thumbnail download, loads it from the cache through the same lookup. */
public final class ThumbnailDownloadCallback {
    public final CachedThumbnailLookup lookup;

    public ThumbnailDownloadCallback(CachedThumbnailLookup lookup) {
        this.lookup = lookup;
    }

    public void onDownloaded(String workId) {
        lookup.tryLoad(workId);
    }
}
