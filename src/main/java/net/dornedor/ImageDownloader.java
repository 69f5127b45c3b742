package net.dornedor;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dornedor.commons.ObjectBox.History;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saves the site's pictures (one image, an original, every page of an artwork) and asks the site
 * for artwork details. Everything goes through the local proxy (ImageLoader) into the image cache,
 * and from there into the download folder.
 * <p>
 * The site's details answer, read here: {"error":false,"body":{"illust_details":{"id":"…",
 * "title":"…","original_urls":["…_p0.png",…]}}}.
 */
public final class ImageDownloader {
    /** What an image URL of the site leads to. */
    public static final class ImageInfo {
        public final String id;
        public final int page;
        /** The artwork's page, shared as its link. */
        public final String pageUrl;
        /** The page's large image. */
        public final String imageUrl;
        /** The referer the photo viewer loads with. */
        public final String referer;

        ImageInfo(String id, int page, String imageUrl) {
            this.id = id;
            this.page = page;
            this.pageUrl = SITE + "artworks/" + id;
            this.imageUrl = imageUrl;
            this.referer = pageUrl;
        }
    }

    /** What client.fetch asks the site for a key, and what becomes of the answer. */
    public abstract static class FetchCallback {
        abstract String url(String key);

        /** body is null when the request failed. */
        abstract void onBody(byte[] body);
    }

    public static final class Client {
        /** Asks the site off the main thread. */
        public void fetch(String key, FetchCallback callback) {
            ImageLoader.executor.execute(() -> {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                callback.onBody(forward(callback.url(key), SITE, body, null) ? body.toByteArray() : null);
            });
        }
    }

    /** Runs saves once the app may write to shared storage (asked for below Android 11). */
    public static final class PermissionRunner {
        private static final int REQUEST_CODE = 4351;
        private final Activity activity;
        private Runnable pending;

        public PermissionRunner(Activity activity) {
            this.activity = activity;
        }

        public void runWithPermission(Runnable task) {
            if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 30 || activity.checkSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                task.run();
                return;
            }
            pending = task;
            activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            Runnable task = pending;
            if (requestCode == REQUEST_CODE && task != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pending = null;
                task.run();
            }
        }
    }

    static final String SITE = "https://www.pixiv.net/";
    /** An image of one page of an artwork: origin, date path, artwork id, page. */
    private static final Pattern IMAGE_URL = Pattern.compile(
            "(https?://[^/]+)/(?:c/[^/]+/)?img-\\w+/img/((?:\\d+/){6})(\\d+)_p(\\d{1,4})[^/]*");

    public static final Client client = new Client();
    /** Artworks whose pages are being saved. */
    public static final Set<String> pendingIds = ConcurrentHashMap.newKeySet();

    private ImageDownloader() {
    }

    /** The image's artwork and page, or null when url is not an image of an artwork. */
    public static ImageInfo parseImageUrl(String url) {
        Matcher matcher = IMAGE_URL.matcher(url == null ? "" : url);
        if (!matcher.matches())
            return null;
        return new ImageInfo(matcher.group(3), Integer.parseInt(matcher.group(4)),
                matcher.group(1) + "/img-master/img/" + matcher.group(2) + matcher.group(3) + "_p" + matcher.group(4) + "_master1200.jpg");
    }

    /** The download folder: the local setting "dp", else Download/Pixiv. */
    public static String currentDirectory() {
        return AppConfig.getLocal("dp", Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separatorChar + "Pixiv");
    }

    public static void prepareDirectory() {
        new File(currentDirectory()).mkdirs();
    }

    public static void notifyMediaSaved(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }

    /** Deletes everything inside the directory. */
    public static void clearDirectory(File directory) {
        File[] files = directory.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory())
                clearDirectory(file);
            file.delete();
        }
    }

    /** The cached copy of url, or null. */
    public static File getCachedFile(String url) {
        File file = cacheFile(url);
        return file.isFile() ? file : null;
    }

    private static File cacheFile(String url) {
        return new File(ImageLoader.instance.cacheDir, "img_" + UUID.nameUUIDFromBytes(url.getBytes()));
    }

    /** A file of the cache (named as getCachedFile(url) names it, e.g. a History record's thumbCache). */
    public static File getCachedFile(String name, File cacheDir) {
        return new File(cacheDir, name);
    }

    public static void deleteCachedFile(String name, File cacheDir) {
        getCachedFile(name, cacheDir).delete();
    }

    /**
     * Gets a History record's thumbUrl (sent with its page as referer) into the cache, which is
     * cacheDir (the app's cache folder, the proxy's too); onCached gets the file's name. Nothing
     * happens without a thumbUrl or when the download fails.
     */
    public static void downloadThumbnail(History item, File cacheDir, AppConfig.Callback<String> onCached) {
        if (item.thumbUrl != null)
            download(new String[]{item.thumbUrl}, new String[]{item.url}, new String[]{null},
                    file -> onCached.onResult(file.getName()), () -> {}, true, null);
    }

    /**
     * Gets each URL (sent with its referer) into the cache, unless it is there already, and, unless
     * cacheOnly, copies it into the download folder under its name (null: the URL's file name).
     * onDone gets each file in turn; the first failure calls onFail and stops. listener (may be
     * null) hears the bytes received, as forward tells them (a cached file: all its bytes at once).
     */
    public static void download(String[] urls, String[] referers, String[] names, AppConfig.Callback<File> onDone,
                                Runnable onFail, boolean cacheOnly, ImageLoader.ProgressListener listener) {
        ImageLoader.executor.execute(() -> {
            for (int i = 0; i < urls.length; i++) {
                File file = cache(urls[i], referers[i], listener);
                if (file != null && !cacheOnly) {
                    File saved = new File(currentDirectory(), names[i] != null ? names[i] : ImageLoader.fileName(urls[i]));
                    try {
                        saved.getParentFile().mkdirs();
                        FileUtils.copy(file, saved);
                        file = saved;
                    } catch (IOException e) {
                        AppConfig.tracker.reportError(e);
                        file = null;
                    }
                }
                if (file == null) {
                    onFail.run();
                    return;
                }
                onDone.onResult(file);
            }
        });
    }

    /** Saves the original of the image's page. */
    public static void downloadOriginal(ImageInfo info, AppConfig.Callback<File> onDone, Runnable onFail) {
        client.fetch(info.imageUrl, new OriginalUrlCallback(url -> {
            if (url == null)
                onFail.run();
            else
                download(new String[]{url}, new String[]{info.referer}, new String[]{null}, onDone, onFail, false, null);
        }, info));
    }

    /** Saves every page the artwork's details list; the id leaves pendingIds once the last is saved. */
    public static void downloadArtwork(Activity activity, String id, AppConfig.Callback<File> onSaved, Runnable onFailed,
                                       JSONObject details) {
        JSONArray pages = details.optJSONArray("original_urls");
        if (pages == null || pages.length() == 0) {
            onFailed.run();
            return;
        }
        String[] urls = new String[pages.length()];
        String[] referers = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = pages.optString(i);
            referers[i] = SITE + "artworks/" + id;
        }
        AtomicInteger left = new AtomicInteger(urls.length);
        download(urls, referers, new String[urls.length], file -> {
            if (left.decrementAndGet() == 0)
                pendingIds.remove(id);
            onSaved.onResult(file);
        }, onFailed, false, null);
    }

    /** The details URL of an artwork. */
    static String detailsUrl(String id) {
        return SITE + "touch/ajax/illust/details?illust_id=" + id;
    }

    /** The details in the site's answer, or null. */
    static JSONObject details(byte[] body) {
        try {
            JSONObject answer = new JSONObject(new String(body, "UTF-8"));
            return answer.optBoolean("error", true) ? null : answer.getJSONObject("body").getJSONObject("illust_details");
        } catch (Exception e) {
            return null;
        }
    }

    /** The cached copy of url, fetched when there is none; null when that fails. */
    private static File cache(String url, String referer, ImageLoader.ProgressListener listener) {
        File file = cacheFile(url);
        if (file.isFile()) {
            if (listener != null)
                listener.onProgress(file.length(), file.length());
            return file;
        }
        try {
            File part = File.createTempFile("img", ".part", file.getParentFile());
            boolean received;
            try (OutputStream out = new FileOutputStream(part)) {
                received = forward(url, referer, out, listener);
            }
            if (received && part.renameTo(file))
                return file;
            part.delete();
        } catch (IOException e) {
            AppConfig.tracker.reportError(e);
        }
        return null;
    }

    /**
     * Gets url through the local proxy into out. True once the whole body of a 200 answer has
     * arrived. listener (may be null) hears the bytes so far, with the answer's length as total (-1
     * when it gives none), and done == total once the whole body is there; false from it cancels.
     */
    static boolean forward(String url, String referer, OutputStream out, ImageLoader.ProgressListener listener) {
        CompletableFuture<Boolean> received = new CompletableFuture<>();
        try {
            ImageLoader.instance.forwardRequest(url, referer, new ImageLoader.ResponseSink() {
                @Override
                public OutputStream openSink(int code, String name, long length) {
                    if (code != 200) {
                        received.complete(false);
                        return null;
                    }
                    return new FilterOutputStream(out) {
                        long done;

                        @Override
                        public void write(byte[] buffer, int offset, int count) throws IOException {
                            out.write(buffer, offset, count);
                            done += count;
                            if (listener != null && !listener.onProgress(done, length))
                                throw new IOException("cancelled");
                        }

                        // The proxy closes the sink once the whole body is written.
                        @Override
                        public void close() {
                            if (listener != null && done != length)
                                listener.onProgress(done, done);
                            received.complete(true);
                        }
                    };
                }

                @Override
                public void finish() {
                    received.complete(false);
                }
            }, null);
            return received.get(2, TimeUnit.MINUTES);
        } catch (Exception e) {
            AppConfig.tracker.reportError(e);
            return false;
        }
    }
}
