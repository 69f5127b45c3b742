package net.dornedor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import io.objectbox.Box;
import io.objectbox.BoxStore;

import net.dornedor.commons.App;
import net.dornedor.commons.AppState;
import net.dornedor.commons.ObjectBox.History;

import org.json.JSONObject;

/**
 * The app's settings and its link to the backend.
 * <p>
 * Two stores: the local settings (getLocal/putLocal and their twins getBoolean, getString,
 * putString, getCharSequence, also read through Prefs and AppState) are written on this device; the
 * remote config (getConfig, getConfigString, getConfigBoolean, also read through Prefs.getOption and
 * AppSettings.getBoolean) is written only by sync, from the backend's reply. They stay apart because
 * some keys ("ua_d", "pl_v", "pl_uc", "pl_ut") mean one thing locally and another in the config,
 * and so that no local setting can turn on a premium flag.
 */
public final class AppConfig {
    /** Receives the result of a call that finishes on another thread. */
    public interface Callback<T> {
        void onResult(T result);
    }

    /** Logs errors and events. */
    public static final class Tracker {
        /** Extra values written into every error report. */
        public final Map<String, String> attributes = new ConcurrentHashMap<>();

        public void reportError(Throwable e) {
            report(e, true);
        }

        public void log(Throwable e) {
            report(e, true);
        }

        /** Handled errors are logged as warnings, others as errors. */
        public void report(Throwable e, boolean handled) {
            Log.println(handled ? Log.WARN : Log.ERROR, "AppConfig", attributes + "\n" + Log.getStackTraceString(e));
        }

        public void logEvent(String name, Bundle params) {
            Log.i("AppConfig", "event " + name + (params == null ? "" : " " + params));
        }
    }

    /** The backend's base URL: the system property net.dornedor.backend, else this machine. */
    public static volatile String backendUrl = System.getProperty("net.dornedor.backend", "http://127.0.0.1:8080/");

    public static final Tracker tracker = new Tracker();
    public static final Tracker logger = tracker;
    public static final ExecutorService executor = Executors.newCachedThreadPool();
    /** True while the main screen is in the foreground. */
    public static final AtomicBoolean active = new AtomicBoolean(true);

    /** Schemes the main screen opens itself. */
    public static final List<String> schemes = Arrays.asList("http", "https", "pxvr");
    /** Images whose long press offers the image options. */
    public static final List<String> imagePrefixes = Collections.singletonList("https://i.pximg.net/");
    /** Links the main screen accepts as a home page or offers from the clipboard. */
    public static final Pattern urlPattern = Pattern.compile("https?://(www\\.|touch\\.)?pixiv\\.net(/.*)?");
    public static boolean proxyEnabled = true;
    public static boolean proxyInstalled;
    public static boolean useConfigUserAgent;
    public static volatile String userAgent;

    /** The app's database, opened by App at start-up (null when it could not be opened). */
    public static BoxStore boxStore;
    public static Box<History> historyBox;

    /** History rows the history screen lists, and how many of them free members keep. */
    public static int historyLimit = 1000;
    public static int freeLimit = 100;

    /** This device's key, sent with every request to the backend ("k" in the local settings). */
    public static volatile String requestKey;
    public static volatile String messagesUrl;

    /** The backend's account record of this device (null before the first sync) and its id. */
    public static volatile JSONObject currentUser;
    public static volatile String userId;
    /** True only while the backend's last reply says this device's membership is paid. */
    public static volatile boolean premium;

    private static final long VERIFICATION_PERIOD = 6 * 60 * 60 * 1000L;
    private static volatile long lastVerified;
    private static volatile int configVersion;
    private static SharedPreferences local;
    private static SharedPreferences config;

    private AppConfig() {
    }

    /** Opens both stores, makes this device's key on first use, and forgets any earlier account. */
    public static void init(Context context) {
        currentUser = null;
        userId = null;
        premium = AppState.featuresUnlocked = false;
        configVersion = 0;
        lastVerified = 0;
        local = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        requestKey = getLocal("k", null);
        if (requestKey == null)
            putLocal("k", requestKey = UUID.randomUUID().toString());
    }

    // Local settings

    public static String getLocal(String key, String def) {
        return local.getString(key, def);
    }

    /** A null value removes the setting. */
    public static void putLocal(String key, String value) {
        local.edit().putString(key, value).apply();
    }

    public static boolean getLocalBoolean(String key, boolean def) {
        return parseBoolean(getLocal(key, null), def);
    }

    public static boolean getBoolean(String key, boolean def) {
        return getLocalBoolean(key, def);
    }

    public static String getString(String key) {
        return getLocal(key, null);
    }

    public static String getString(String key, String def) {
        return getLocal(key, def);
    }

    public static void putString(String key, String value) {
        putLocal(key, value);
    }

    public static CharSequence getCharSequence(String key, CharSequence def) {
        String value = getLocal(key, null);
        return value != null ? value : def;
    }

    // Remote config

    public static String getConfig(String key) {
        return config.getString(key, null);
    }

    public static String getConfigString(String key, String def) {
        return config.getString(key, def);
    }

    public static boolean getConfigBoolean(String key, boolean def) {
        return parseBoolean(getConfig(key), def);
    }

    private static boolean parseBoolean(String value, boolean def) {
        return value == null ? def : Boolean.parseBoolean(value);
    }

    /**
     * Fetches the config (only what changed since the last sync when incrementOnly) and this
     * device's account from the backend. The callback gets null when the backend can't be reached,
     * false when it refused, true when both were stored.
     */
    public static void sync(boolean incrementOnly, Callback<Boolean> callback) {
        Map<String, String> params = Collections.singletonMap("v", String.valueOf(incrementOnly ? configVersion : 0));
        request("sync", params, reply -> callback.onResult(reply == null ? null : store(reply, incrementOnly)));
    }

    public static void syncMembership(boolean incrementOnly, Callback<Boolean> callback) {
        sync(incrementOnly, callback);
    }

    private static synchronized boolean store(JSONObject reply, boolean incrementOnly) {
        if (reply.optInt("r", -1) != 0)
            return false;
        SharedPreferences.Editor editor = config.edit();
        if (!incrementOnly)
            editor.clear();
        JSONObject changed = reply.optJSONObject("c");
        if (changed != null)
            for (Iterator<String> keys = changed.keys(); keys.hasNext(); ) {
                String key = keys.next();
                editor.putString(key, changed.optString(key));
            }
        editor.apply();
        configVersion = reply.optInt("v");
        RemoteConfig.load();

        JSONObject user = reply.optJSONObject("u");
        currentUser = user;
        userId = user == null ? null : user.optString("id", null);
        premium = AppState.featuresUnlocked = getMembershipType() == 1;
        for (String key : new String[] {"m_e", "m_i", "ums", "sumo"})
            putLocal(key, user == null ? null : user.optString(key, null));
        messagesUrl = backendUrl + "messages?l=" + Locale.getDefault().getLanguage();
        lastVerified = System.currentTimeMillis();
        return true;
    }

    // Account

    /** Non-zero when the backend has deleted this device's account. */
    public static int getStatus() {
        JSONObject user = currentUser;
        return user == null ? 0 : user.optInt("s");
    }

    /** 0 no membership, 1 paid on this device, 2 paid but to be restored on this device. */
    public static int getMembershipType() {
        JSONObject user = currentUser;
        return user == null ? 0 : user.optInt("t");
    }

    /** The membership's end as the backend writes it, or null. */
    public static String getExpiry() {
        JSONObject user = currentUser;
        return user == null ? null : user.optString("e", null);
    }

    /** True when the last sync is older than the verification period and the app is in use. */
    public static boolean isVerificationDue() {
        return active.get() && System.currentTimeMillis() - lastVerified >= VERIFICATION_PERIOD;
    }

    /** Milliseconds until the next verification is due, at least a minute. */
    public static long verificationDelay() {
        return Math.max(60 * 1000L, lastVerified + VERIFICATION_PERIOD - System.currentTimeMillis());
    }

    /** Runs the promotion after the config's "pr_d" seconds, for members who haven't paid. */
    public static void whenPromotionDue(Runnable promotion) {
        long delay = Long.parseLong(getConfigString("pr_d", "-1"));
        if (delay >= 0 && !premium)
            App.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (!premium)
                        promotion.run();
                }
            }, delay * 1000);
    }

    /** The app's own pages, bundled in its assets. */
    public static boolean isInternalPage(String url) {
        return url != null && url.startsWith("file:///android_asset/");
    }

    // Backend

    /** Posts params to the backend's endpoint; the callback gets the reply, or null, off the main thread. */
    public static void request(String endpoint, Map<String, String> params, Callback<JSONObject> callback) {
        executor.execute(() -> {
            JSONObject reply = null;
            try {
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet())
                    form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
                String body = send(backendUrl + endpoint, requestKey, form.toString());
                if (body != null)
                    reply = new JSONObject(body);
            } catch (Exception e) {
                tracker.reportError(e);
            }
            callback.onResult(reply);
        });
    }

    /** Gets url's body, or null when the server doesn't answer 200. */
    public static String fetch(String url, String requestKey) throws IOException {
        return send(url, requestKey, null);
    }

    private static String send(String url, String key, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (key != null)
                connection.setRequestProperty("X-Key", key);
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    body.write(buffer, 0, n);
            }
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
