package net.dornedor.commons;

import android.app.Application;
import android.content.Context;

import io.objectbox.BoxStore;
import io.objectbox.exception.DbException;

import java.io.File;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

import net.dornedor.AppConfig;
import net.dornedor.ImageLoader;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.History;

/** The app's Application: its start-up. */
public class App extends Application {
    /** Why the last start-up could not open the database, or null. */
    public static volatile Exception startupError;
    public static final Timer timer = new Timer("App", true);
    /** True once a start-up has opened the database. */
    public static final AtomicBoolean started = new AtomicBoolean();
    public static App starter;

    @Override
    public void onCreate() {
        super.onCreate();
        starter = this;
        startUp(this);
    }

    /** Starts the app unless it has started already. */
    public void start(Context context) {
        if (!started.get())
            startUp(context);
    }

    /**
     * Opens the settings and the database and hands the database to every holder. When the
     * database can't be opened its files are deleted, so that the next start makes a new one, and
     * startupError tells the main screen, which says so and exits.
     */
    private static synchronized void startUp(Context context) {
        AppConfig.init(context);
        // The local proxy the main screen's WebView goes through; setupSession reads its port.
        try {
            ImageLoader.start2(SSLContext.getDefault(), () -> false, (home, headerLines, body, out) -> false,
                    (host, url) -> false, context.getPackageName(), context.getCacheDir());
        } catch (Exception e) {
            AppConfig.tracker.reportError(e);
        }
        File directory = new File(context.getFilesDir(), "objectbox");
        BoxStore store = null;
        try {
            store = new BoxStore(directory);
            startupError = null;
        } catch (DbException e) {
            startupError = e;
            delete(directory);
        }
        AppConfig.boxStore = AppState.boxStore = store;
        AppConfig.historyBox = store == null ? null : store.boxFor(History.class);
        AppState.bookmarkBox = store == null ? null : store.boxFor(Bookmark.class);
        AppState.downloadBox = AppDatabase.downloadBox = store == null ? null : store.boxFor(Download.class);
        started.set(store != null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
