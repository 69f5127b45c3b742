package net.dornedor.commons;

import java.io.File;

import net.dornedor.ImageDownloader;
import net.dornedor.ThumbnailDownloadListener;

/** Downloads work thumbnails into the cache dir, one file per work id. */
public final class ThumbnailLoader {
    public static final ThumbnailLoader INSTANCE = new ThumbnailLoader();

    private ThumbnailLoader() {
    }

    public static File cacheFile(File cacheDir, String workId) {
        return new File(cacheDir, "thumb_" + workId);
    }

    /** Fetches thumbUrl (sent with referer) the way the app fetches images; the listener hears whether it arrived. */
    public void download(String workId, String thumbUrl, String referer, File cacheDir, ThumbnailDownloadListener listener) {
        ImageDownloader.download(new String[]{thumbUrl}, new String[]{referer}, new String[]{null},
                file -> listener.onResult(file.renameTo(cacheFile(cacheDir, workId))),
                () -> listener.onResult(false), true, null);
    }
}
