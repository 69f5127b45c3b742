package net.dornedor;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import io.objectbox.Box;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.dornedor.commons.AppState;
import net.dornedor.commons.NotificationReceiver;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.pixiver.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The download engine. Downloads are stored in AppState.downloadBox and run one at a time: a
 * Download with a url is fetched from it (sent with its refUrl), one with only a workId fetches
 * every page of that work. Each ends DONE or FAILED, with filePath (relative to directory()),
 * totalSize and finishedSize set, and a notification whose actions NotificationReceiver handles.
 */
public final class Downloads {
    /** A download that is queued or running; cancelled stops it at its next bytes. */
    public static final class Task {
        public volatile boolean cancelled;
    }

    private static final String CHANNEL = "downloads";
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final Map<Long, Task> tasks = new ConcurrentHashMap<>();

    private static volatile File directory;

    private Downloads() {
    }

    /** Sets up the folder downloads are saved in (downloads/ under the app's files). */
    public static void init(Context context) {
        final File dir = new File(context.getFilesDir(), "downloads");
        dir.mkdirs();
        directory = dir;
    }

    /** The downloads folder; null until init. */
    public static File directory() {
        return directory;
    }

    /** The saved file of a download (filePath, relative to directory() unless absolute), or null. */
    public static File file(Download download) {
        if (download.filePath == null) return null;
        final File file = new File(download.filePath);
        return file.isAbsolute() ? file : new File(directory, download.filePath);
    }

    /**
     * Stores the download and queues it. A download already queued or running is left alone. onEnd
     * (may be null) hears it on the main thread once it is DONE or FAILED.
     */
    public static void enqueue(Context context, Download download, UnaryFunction<? super Download, ?> onEnd) {
        init(context);
        final Context app = context.getApplicationContext();
        final Box<Download> box = AppState.downloadBox;

        if (download.id != 0 && tasks.containsKey(download.id)) return;

        if (download.title == null) {
            download.title = download.url != null ? ImageLoader.fileName(download.url) : download.workId;
        }
        download.status = Download.IN_PROGRESS;
        download.finishedSize = 0;

        // Without the store nothing can be tracked, so the download fails at once.
        if (box == null) {
            download.status = Download.FAILED;
            if (onEnd != null) mainHandler.post(() -> onEnd.invoke(download));
            return;
        }

        box.put(download);
        final Task task = new Task();
        tasks.put(download.id, task);
        DownloadHelper.activeDownloads.put(download.id, new DownloadHelper.DownloadProgress());
        notify(app, download);

        queue.execute(() -> run(app, download, task, box, onEnd));
    }

    /** Runs a stopped download again from its start. */
    public static void resume(Context context, Download download, DownloadCompletion completion) {
        enqueue(context, download, completion);
    }

    private static void run(Context app, Download download, Task task, Box<Download> box,
                            UnaryFunction<? super Download, ?> onEnd) {
        final DownloadHelper.DownloadProgress progress = DownloadHelper.activeDownloads.get(download.id);
        boolean done;

        DownloadHelper.publish(download);

        try {
            // A download cancelled while queued does not start.
            done = !task.cancelled
                    && (download.url != null ? fetchImage(download, progress, task) : fetchWork(download, progress, task));
        } catch (Exception e) {
            AppState.ErrorReporter.report(e, true);
            done = false;
        }

        download.status = done ? Download.DONE : Download.FAILED;
        download.finishedSize = progress.bytes;
        download.totalSize = done ? progress.bytes : Math.max(progress.fileSize, 0);
        box.put(download);
        tasks.remove(download.id, task);
        DownloadHelper.publish(download);
        notify(app, download);

        // Posted after the listeners' own posts, so a list has taken the new status before the
        // progress entry goes.
        mainHandler.post(() -> {
            DownloadHelper.activeDownloads.remove(download.id, progress);
            if (onEnd != null) onEnd.invoke(download);
        });
    }

    private static boolean fetchImage(Download download, DownloadHelper.DownloadProgress progress, Task task)
            throws Exception {
        final String name = ImageLoader.fileName(download.url);
        if (!fetch(download.url, download.refUrl, new File(directory, name), progress, task)) return false;
        download.filePath = name;
        return true;
    }

    /** Every page the work's details list, into a folder named after the work. */
    private static boolean fetchWork(Download download, DownloadHelper.DownloadProgress progress, Task task)
            throws Exception {
        final CompletableFuture<JSONObject> answer = new CompletableFuture<>();
        ImageDownloader.client.fetch(download.workId, new DetailsCallback(answer::complete));
        final JSONObject details = answer.get(2, TimeUnit.MINUTES);
        final JSONArray pages = details == null ? null : details.optJSONArray("original_urls");
        if (pages == null || pages.length() == 0) return false;

        download.title = details.optString("title", download.title);
        final String referer = download.refUrl != null ? download.refUrl : ImageDownloader.SITE + "artworks/" + download.workId;
        final List<String> names = new ArrayList<>();

        for (int i = 0; i < pages.length(); i++) {
            final String url = pages.getString(i);
            final String name = download.workId + File.separator + ImageLoader.fileName(url);
            if (!fetch(url, referer, new File(directory, name), progress, task)) return false;
            names.add(name);
        }

        download.filePath = names.get(0);
        return true;
    }

    /** Fetches url (sent with referer) into file; progress.bytes counts on from where it stands. */
    private static boolean fetch(String url, String referer, File file, DownloadHelper.DownloadProgress progress,
                                 Task task) throws Exception {
        final long before = progress.bytes;
        final CompletableFuture<Boolean> saved = new CompletableFuture<>();

        ImageLoader.fetch(null, url, referer, stream -> {
            saved.complete(copy(stream, file));
            return VoidResult.INSTANCE;
        }, () -> {
            saved.complete(false);
            return VoidResult.INSTANCE;
        }, (bytes, total) -> {
            progress.bytes = before + bytes;
            if (total >= 0) progress.fileSize = before + total;
            return !task.cancelled;
        });

        return saved.get(2, TimeUnit.MINUTES) && !task.cancelled;
    }

    private static boolean copy(InputStream in, File file) {
        file.getParentFile().mkdirs();
        try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = source.read(buffer)) > 0) out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            AppState.ErrorReporter.report(e, true);
            file.delete();
            return false;
        }
    }

    /**
     * Shows the download's state: running (with Cancel), done (a tap opens it) or failed (with
     * Resume). The actions go to NotificationReceiver with the download id "n" and notification id "i".
     */
    static void notify(Context context, Download download) {
        final NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.downloads_channel), NotificationManager.IMPORTANCE_LOW));
        }

        final int id = (int) download.id;
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_download)
                .setContentTitle(DownloadHelper.displayName(context, download));

        switch (download.status) {
            case Download.IN_PROGRESS:
                builder.setContentText(context.getText(R.string.downloading))
                        .setProgress(0, 0, true)
                        .setOngoing(true)
                        .addAction(0, context.getText(R.string.cancel), action(context, "x", download.id, id));
                break;
            case Download.DONE:
                builder.setContentText(context.getText(R.string.download_done))
                        .setContentIntent(action(context, "o", download.id, id))
                        .setAutoCancel(true);
                break;
            default:
                builder.setContentText(context.getText(R.string.download_failed))
                        .addAction(0, context.getText(R.string.resume), action(context, "r", download.id, id));
                break;
        }

        manager.notify(id, builder.build());
    }

    private static PendingIntent action(Context context, String action, long downloadId, int notificationId) {
        final Intent intent = new Intent(context, NotificationReceiver.class)
                .setAction(action)
                .putExtra("n", downloadId)
                .putExtra("i", notificationId);
        final int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(context, notificationId * 3 + "oxr".indexOf(action), intent, flags);
    }
}
