package net.dornedor.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dornedor.ThumbnailDownloadListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads work thumbnails into the cache dir, one file per work id. */
public final class ThumbnailLoader {
    public static final ThumbnailLoader INSTANCE = new ThumbnailLoader();

    public final OkHttpClient client = new OkHttpClient();

    private ThumbnailLoader() {
    }

    public static File cacheFile(File cacheDir, String workId) {
        return new File(cacheDir, "thumb_" + workId);
    }

    /** Runs on the calling (background) thread; the listener hears whether the file arrived. */
    public void download(String workId, String thumbUrl, String referer, File cacheDir, ThumbnailDownloadListener listener) {
        File target = cacheFile(cacheDir, workId);
        File part = new File(cacheDir, target.getName() + ".part");
        Request.Builder request = new Request.Builder().url(thumbUrl);
        if (referer != null) request.header("Referer", referer);
        boolean success = false;
        try (Response response = client.newCall(request.build()).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                success = part.renameTo(target);
            }
        } catch (IOException | IllegalArgumentException e) {
            success = false;
        }
        part.delete();
        listener.onResult(success);
    }
}
