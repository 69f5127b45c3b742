package net.dornedor.commons;

import net.dornedor.AppConfig;

/** The settings as the photo screens read them: AppConfig's stores under other names. */
public final class Prefs {
    private Prefs() {
    }

    /** A local setting. */
    public static boolean getBoolean(String key, boolean def) {
        return AppConfig.getBoolean(key, def);
    }

    /** A local setting. */
    public static String getString(String key) {
        return AppConfig.getString(key);
    }

    /** A null value removes the local setting. */
    public static void putString(String key, String value) {
        AppConfig.putString(key, value);
    }

    /** A flag of the remote config. */
    public static boolean getOption(String key, boolean def) {
        return AppConfig.getConfigBoolean(key, def);
    }
}
