package net.dornedor;

import android.os.Bundle;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The parts of the backend's config that the local proxy (ImageLoader) and the app's own pages
 * read, the proxy's choice among rule hosts by their measured speed, and its analytics.
 */
public final class RemoteConfig {
    /** Asked when a request lacks the app's X-Requested-With header: true refuses it. */
    public interface Guard {
        boolean check();
    }

    public static final class Analytics {
        private Analytics() {
        }

        public static void logException(Exception e) {
            AppConfig.tracker.reportError(e);
        }

        public static void logParam(String event, String key, String value) {
            Bundle params = new Bundle();
            params.putString(key, value);
            logEvent(event, params);
        }

        public static void logEvent(String event, Bundle params) {
            AppConfig.tracker.logEvent(event, params);
        }
    }

    // Values for the feedback page, read from the config under the names the page asks for when
    // this class is first used and again after each sync.
    public static String apiKey;
    public static String fbId;
    public static long uploadLimit;
    public static Collection<String> localeRules;

    static {
        load();
    }

    static void load() {
        apiKey = AppConfig.getConfigString("lost_my_mind", "");
        fbId = AppConfig.getConfigString("fb_backend", "");
        uploadLimit = Long.parseLong(AppConfig.getConfigString("fb_photo_maxsize", "0"));
        localeRules = list(AppConfig.getConfigString("locale_rules", "[]"));
    }

    /** The measured speed of each rule group's hosts, in bytes per millisecond. */
    private static final Map<String, Double> rates = new ConcurrentHashMap<>();

    private RemoteConfig() {
    }

    public static String getString(String key, String def) {
        return AppConfig.getConfigString(key, def);
    }

    /**
     * A host rule of the group: the config holds the group as a JSON array of [host, header]
     * pairs. Hosts not measured yet come first, then the fastest; null when the group is empty.
     */
    public static Pair<String, String> pickRule(String group) {
        try {
            JSONArray rules = new JSONArray(AppConfig.getConfigString(group, "[]"));
            Pair<String, String> picked = null;
            double pickedRate = -1;
            for (int i = 0; i < rules.length(); i++) {
                JSONArray rule = rules.getJSONArray(i);
                Double measured = rates.get(group + '\n' + rule.getString(0));
                double rate = measured == null ? Double.MAX_VALUE : measured;
                if (rate > pickedRate) {
                    picked = Pair.create(rule.getString(0), rule.getString(1));
                    pickedRate = rate;
                }
            }
            return picked;
        } catch (JSONException e) {
            Analytics.logException(e);
            return null;
        }
    }

    /** A failed request (size -1) counts as speed 0, so the host is picked last. */
    public static void recordRate(String group, String host, double rate, long size) {
        rates.put(group + '\n' + host, size < 0 ? 0 : rate);
    }

    /** The body decoded from gzip or deflate; other encodings come back as the same stream. */
    public static InputStream decodeStream(InputStream in, String encoding) throws IOException {
        switch (encoding) {
            case "gzip":
                return new GZIPInputStream(in);
            case "deflate":
                return new InflaterInputStream(in);
            default:
                return in;
        }
    }

    private static Collection<String> list(String json) {
        Collection<String> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++)
                list.add(array.getString(i));
        } catch (JSONException e) {
            Analytics.logException(e);
        }
        return list;
    }
}
