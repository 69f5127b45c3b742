/*
 * Base for the login and premium screen tests. Before each test it starts a BackendServer, points
 * AppConfig.backendUrl at it and syncs membership, and it stops the server afterwards. Subclasses
 * call call to send one request through AppConfig.request with ParamEncoder-encoded pairs, and
 * logIn to add an account to the server's membership service and sign in. waitFor, findText and
 * text drive and read the screens. Replies come on other threads, so the helpers block on a
 * CompletableFuture for up to 10 s or run the main looper until a condition holds.
 */
package net.dornedor.commons;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dornedor.AppConfig;
import net.dornedor.ParamEncoder;
import net.dornedor.KeyValuePair;
import net.dornedor.stub.BackendServer;
import net.dornedor.stub.MembershipService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** The login and premium screens against the backend stand-in, with this device's session synced. */
public abstract class AccountScreenTest {
    static final String EMAIL = "ann@example.com";
    static final String PASSWORD = "secret";

    BackendServer server;
    MembershipService service;

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(new JSONObject());
        service = server.membership;
        AppConfig.backendUrl = server.url();
        // Runs after backendUrl is set, so the sync reaches this server.
        sync();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    static void sync() throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        AppConfig.syncMembership(false, result::complete);
        // get throws TimeoutException if the callback never comes. The reported value must also be
        // true.
        assertTrue(result.get(10, TimeUnit.SECONDS));
    }

    /** One request to the backend, as the app sends it. */
    static JSONObject call(String endpoint, String... pairs) throws Exception {
        // Strings alternate key and value. Integer division drops an odd trailing key, so 5
        // strings give 2 pairs.
        KeyValuePair[] params = new KeyValuePair[pairs.length / 2];
        for (int i = 0; i < params.length; i++)
            params[i] = new KeyValuePair<>(pairs[2 * i], pairs[2 * i + 1]);
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        AppConfig.request(endpoint, ParamEncoder.encode(params), reply::complete);
        return reply.get(10, TimeUnit.SECONDS);
    }

    /** Logs this device in to a new account. */
    void logIn() throws Exception {
        service.addAccount(EMAIL, PASSWORD);
        // The pairs are "a" to "l", "m" to the email, and "p" to the password. The reply is not
        // checked.
        call("um", "a", "l", "m", EMAIL, "p", PASSWORD);
    }

    /** Runs the main thread's work until the condition holds (replies arrive on other threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles first, so work posted by a reply runs before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Fails once 10 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** The first text view under root showing text, or null. */
    static TextView findText(View root, String text) {
        // contentEquals compares characters, so styled text with the same characters also matches.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText()))
            return (TextView) root;
        // Searches depth first in child order and returns the first match.
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static String text(View view) {
        return String.valueOf(((TextView) view).getText());
    }
}
