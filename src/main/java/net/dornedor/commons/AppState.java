package net.dornedor.commons;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import java.util.List;

import net.dornedor.AppConfig;
import net.dornedor.KeyValuePair;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.OpLog;

/** The app's state as the bookmark, download and photo screens name it. */
public final class AppState {
    /** Set with AppConfig.premium, from the backend's reply only. */
    public static volatile boolean featuresUnlocked;
    public static volatile String statusText;
    /** AppConfig.boxStore, handed over by App. */
    public static BoxStore boxStore;
    public static Box<Bookmark> bookmarkBox;
    public static Box<Download> downloadBox;

    private AppState() {
    }

    /** The bookmark list's grouping, a local setting. */
    public static boolean isGroupedByDay() {
        return AppConfig.getLocalBoolean("gbd", false);
    }

    /** Writes a local setting; null removes it. */
    public static void putValue(String key, Object value) {
        AppConfig.putLocal(key, value == null ? null : String.valueOf(value));
    }

    /**
     * Queues bookmark changes in the store's op log, off the main thread: one entry a bookmark,
     * keyed by its URL at its date; TRUE marks a deleted bookmark.
     */
    public static void enqueueChanges(List<KeyValuePair> changes) {
        AppConfig.executor.execute(() -> {
            Box<OpLog> log = boxStore.boxFor(OpLog.class);
            for (KeyValuePair change : changes) {
                Bookmark bookmark = (Bookmark) change.first;
                OpLog op = new OpLog();
                op.timestamp = bookmark.date.getTime();
                op.type = Boolean.TRUE.equals(change.second) ? "bookmark_deleted" : "bookmark";
                op.key = bookmark.url;
                log.put(op);
            }
        });
    }

    /** AppSettings' reporter. */
    public static class ErrorReporter extends AppSettings.ErrorReporter {
    }
}
