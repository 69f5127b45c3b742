package net.dornedor.commons;

import java.util.Map;

import net.dornedor.AppConfig;

/** The remote config and error reports as the download and player screens name them. */
public final class AppSettings {
    private AppSettings() {
    }

    /** A flag of the remote config. */
    public static boolean getBoolean(String key, boolean def) {
        return AppConfig.getConfigBoolean(key, def);
    }

    /** AppConfig.tracker's reports. */
    public static class ErrorReporter {
        public static final Map<String, String> attributes = AppConfig.tracker.attributes;

        public static void report(Throwable e, boolean handled) {
            AppConfig.tracker.report(e, handled);
        }
    }
}
