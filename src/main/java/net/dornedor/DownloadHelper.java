package net.dornedor;

import android.content.Context;
import android.text.format.Formatter;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.dornedor.commons.DownloaderActivity;
import net.dornedor.commons.FilterSelectAction;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.pixiver.R;

/**
 * What the download list reads of the engine (Downloads): the running downloads' progress, the
 * listeners told of each change, and the texts of a download.
 */
public final class DownloadHelper {
    /** Bytes received so far by a queued or running download, and its size (-1 while unknown). */
    public static final class DownloadProgress {
        public volatile long bytes;
        public volatile long fileSize = -1;
    }

    /** Makes the actions of the download list's filter menu. */
    public static final class MenuCallback {
        public final DownloaderActivity activity;

        public MenuCallback(DownloaderActivity activity) {
            this.activity = activity;
        }

        /** The action that shows only mode's downloads and names the filter (textRes) in the action text. */
        public FilterSelectAction select(DownloaderActivity.FilterMode mode, int textRes) {
            return new FilterSelectAction(activity, mode, activity.binding.actionText, textRes);
        }
    }

    /** The queued and running downloads by id. */
    public static final Map<Long, DownloadProgress> activeDownloads = new ConcurrentHashMap<>();

    /** Told, on the engine's thread, each time a download starts and ends. */
    public static final List<UnaryFunction<? super Download, ?>> progressListeners = new CopyOnWriteArrayList<>();

    private DownloadHelper() {
    }

    /** The folder downloads are saved in (Downloads.directory()). */
    public static File getStorageDir() {
        return Downloads.directory();
    }

    static void publish(Download download) {
        for (final UnaryFunction<? super Download, ?> listener : progressListeners) {
            listener.invoke(download);
        }
    }

    /** "received / size", e.g. "1.50 MB / 3.00 MB"; a size of 0 or less is unknown. */
    public static String sizes(Context context, long bytes, long total) {
        return Formatter.formatFileSize(context, bytes) + " / "
                + (total > 0 ? Formatter.formatFileSize(context, total) : context.getString(R.string.unknown_size));
    }

    /** Toasts how the download ended: its name, then done or failed. */
    public static void showResult(Context context, Download download) {
        final int text = download.status == Download.DONE ? R.string.download_done : R.string.download_failed;
        Toast.makeText(context, displayName(context, download) + "\n" + context.getString(text), Toast.LENGTH_SHORT).show();
    }

    /** The download's title, else its file's name. */
    public static String displayName(Context context, Download download) {
        if (download.title != null && !download.title.isEmpty()) return download.title;
        if (download.filePath != null) return new File(download.filePath).getName();
        return context.getString(R.string.untitled_download);
    }
}
