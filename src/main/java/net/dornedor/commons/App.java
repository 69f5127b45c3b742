package net.dornedor.commons;

import android.app.Application;
import android.content.Context;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dornedor.AppConfig;

/** The app's Application: its start-up. */
public class App extends Application {
    /** Why the last start-up failed, or null. */
    public static volatile Exception startupError;
    public static final Timer timer = new Timer("App", true);
    /** True once a start-up has succeeded. */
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

    private static synchronized void startUp(Context context) {
        AppConfig.init(context);
        started.set(true);
    }
}
