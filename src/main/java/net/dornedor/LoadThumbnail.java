package net.dornedor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.dornedor.commons.BindDetails;
import net.dornedor.commons.BindThumbnail;
import net.dornedor.commons.DownloaderActivity;
import net.dornedor.commons.ShowEmptyText;
import net.dornedor.commons.ObjectBox.Download;

/**
 * Loads a finished download's row off the main thread: its thumbnail (kept in cacheDir) and its
 * time and size, or the empty text when its file is gone. Each result goes to onResult as an
 * update of the row.
 */
public final class LoadThumbnail implements Runnable {
    /** The longest side of a thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 128;

    public final Download download;
    public final DownloaderActivity activity;
    public final UnaryFunction<NullaryFunction<?>, ?> onResult;
    public final RecyclerView.ViewHolder holder;
    public final File cacheDir;

    public LoadThumbnail(Download download, DownloaderActivity activity, UnaryFunction<NullaryFunction<?>, ?> onResult,
                         RecyclerView.ViewHolder holder, File cacheDir) {
        this.download = download;
        this.activity = activity;
        this.onResult = onResult;
        this.holder = holder;
        this.cacheDir = cacheDir;
    }

    @Override
    public void run() {
        Downloads.init(activity);
        final File file = Downloads.file(download);

        if (file == null || !file.isFile()) {
            onResult.invoke(new ShowEmptyText(holder, activity));
            return;
        }

        final Bitmap bitmap = thumbnail(file);
        if (bitmap != null) {
            onResult.invoke(new BindThumbnail(holder, bitmap));
        }
        onResult.invoke(new BindDetails(holder, activity, download, file.length()));
    }

    /** The cached thumbnail when it is newer than the file, else one made from the file; null for no image. */
    private Bitmap thumbnail(File file) {
        final File cached = new File(cacheDir, "download_" + download.id + ".png");
        if (cached.lastModified() >= file.lastModified()) {
            final Bitmap bitmap = BitmapFactory.decodeFile(cached.getPath());
            if (bitmap != null) return bitmap;
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= THUMBNAIL_SIZE) {
            options.inSampleSize *= 2;
        }
        final Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) return null;

        try (OutputStream out = new FileOutputStream(cached)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            cached.delete();
        }
        return bitmap;
    }
}
