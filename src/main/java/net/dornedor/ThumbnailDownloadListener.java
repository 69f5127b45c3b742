package net.dornedor;

/** Hears how a work's thumbnail download ended; a failed one leaves the placeholder. */
public final class ThumbnailDownloadListener {
    public final String workId;
    public final ThumbnailDownloadCallback callback;

    public ThumbnailDownloadListener(String workId, ThumbnailDownloadCallback callback) {
        this.workId = workId;
        this.callback = callback;
    }

    public void onResult(boolean success) {
        if (success) callback.onDownloaded(workId);
    }
}
