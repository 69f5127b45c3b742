package net.dornedor.commons;

import android.app.Application;
import android.content.Context;

import io.objectbox.BoxStore;
import io.objectbox.exception.DbException;

import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.dornedor.AppConfig;
import net.dornedor.ImageLoader;
import net.dornedor.TrustManagerWrapper;
import net.dornedor.commons.ObjectBox.Bookmark;
import net.dornedor.commons.ObjectBox.Download;
import net.dornedor.commons.ObjectBox.History;

/** The app's Application: its start-up. */
public class App extends Application {
    /** Why the last start-up could not open the database, or null. */
    public static volatile Exception startupError;
    public static final Timer timer = new Timer("App", true);
    /** True once start() has started the app with its database open. */
    public static final AtomicBoolean started = new AtomicBoolean();
    public static App starter;
    /** The local proxy's key and certificate (an asset) and the keystore's password. */
    private static final String PROXY_KEYSTORE = "proxy.p12";
    private static final char[] PROXY_PASSWORD = "localproxy".toCharArray();

    @Override
    public void onCreate() {
        super.onCreate();
        starter = this;
        // A new process: its start-up opens the database, but the app is not started until start().
        started.set(false);
        startUp(this);
    }

    /** Starts the app unless it has started already; the database onCreate opened is not opened again. */
    public void start(Context context) {
        if (!started.get() && AppState.boxStore == null)
            startUp(context);
        started.set(AppState.boxStore != null);
    }

    /**
     * The TLS context of the local proxy's server: the key and self-signed certificate the app
     * ships, whose certificate TrustManagerWrapper lets the WebView accept.
     */
    public static SSLContext proxyContext(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = context.getAssets().open(PROXY_KEYSTORE)) {
            keys.load(in, PROXY_PASSWORD);
        }
        TrustManagerWrapper.proxyCertificate = (X509Certificate) keys.getCertificate("proxy");
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, PROXY_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        return tls;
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
            ImageLoader.startProxy(proxyContext(context), () -> false, (home, headerLines, body, out) -> false,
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
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
