/*
 * Checks AppConfig against a BackendServer stub started fresh for each test: local settings shared
 * by Prefs and AppState, config flags that local values can't set, full and incremental sync, paid
 * membership, requests off the main thread and the message list. Each test points
 * AppConfig.backendUrl at its stub first and stops the stub after.
 */
package net.dornedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.dornedor.commons.AppSettings;
import net.dornedor.commons.AppState;
import net.dornedor.commons.Prefs;
import net.dornedor.stub.BackendServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppConfigTest {
    private BackendServer backend;

    @Before
    public void startBackend() throws Exception {
        // The stub's starting config, which the sync tests read back.
        backend = new BackendServer(new JSONObject().put("mp", "https://www.pixiv.net/").put("u_vc", "20200504"));
        AppConfig.backendUrl = backend.url();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Turns the callback form of AppConfig.sync into a blocking call waiting at most 10 seconds;
     * it returns whatever the callback got, null included.
     */
    private static Boolean sync(boolean incrementOnly) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        AppConfig.sync(incrementOnly, result::complete);
        return result.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void settingWrittenByOneReaderIsReadByItsTwins() {
        // Writes through one reader and reads through another, showing they share one store.
        AppConfig.putLocal("aloi", "true");
        assertTrue(AppConfig.getBoolean("aloi", false));
        assertTrue(Prefs.getBoolean("aloi", false));

        AppState.putValue("dm", true);
        assertTrue(AppConfig.getLocalBoolean("dm", false));

        Prefs.putString("tr_ps", "1");
        assertEquals("1", AppConfig.getLocal("tr_ps", null));
        // Putting null removes the value, so the getter then gives null.
        Prefs.putString("tr_ps", null);
        assertNull(Prefs.getString("tr_ps"));
    }

    @Test
    public void localSettingDoesNotTurnOnAConfigFlag() {
        // A local value under a flag's name is read by none of the three config getters.
        AppConfig.putLocal("egd", "true");
        assertFalse(AppConfig.getConfigBoolean("egd", false));
        assertFalse(AppSettings.getBoolean("egd", false));
        assertFalse(Prefs.getOption("egd", false));
    }

    @Test
    public void syncFillsTheConfigAndThenOnlyAddsWhatChanged() throws Exception {
        // The first full sync loads the stub's config and sets a user id.
        assertEquals(Boolean.TRUE, sync(false));
        assertEquals("https://www.pixiv.net/", AppConfig.getConfig("mp"));
        assertEquals("20200504", AppConfig.getConfigString("u_vc", "0"));
        assertNotNull(AppConfig.userId);

        // With only u_vc changed on the stub, an incremental sync takes the new value and keeps
        // mp.
        backend.putConfig("u_vc", "20210101");
        assertEquals(Boolean.TRUE, sync(true));
        assertEquals("20210101", AppConfig.getConfig("u_vc"));
        assertEquals("https://www.pixiv.net/", AppConfig.getConfig("mp"));
    }

    @Test
    public void premiumOnlyWhenTheBackendSaysPaid() throws Exception {
        sync(false);
        assertFalse(AppConfig.premium);
        assertFalse(AppState.featuresUnlocked);
        // Before payment, epd reads false even with true passed as the default.
        assertFalse(AppConfig.getConfigBoolean("epd", true));
        assertEquals(0, AppConfig.getMembershipType());

        // Marks the request key as paid with type 1, so the next incremental sync turns on premium
        // and the paid flags and brings the expiry.
        backend.setMembership(AppConfig.requestKey, 1, "2030-01-01");
        sync(true);
        assertTrue(AppConfig.premium);
        assertTrue(AppState.featuresUnlocked);
        assertTrue(AppConfig.getConfigBoolean("egd", false));
        assertEquals("2030-01-01", AppConfig.getExpiry());
    }

    @Test
    public void syncGivesNullWhenTheBackendIsDown() throws Exception {
        // With the stub stopped, sync reports null, not false.
        backend.stop();
        assertNull(sync(false));
    }

    @Test
    public void requestReachesTheBackendOffTheMainThread() throws Exception {
        // The stub answers "um" by echoing parameter a and the key the request carried, so the
        // test sees both arrived.
        backend.handle("um", (key, params) -> new JSONObject().put("r", 0).put("a", params.get("a")).put("k", key));
        CompletableFuture<JSONObject> reply = new CompletableFuture<>();
        CompletableFuture<Thread> thread = new CompletableFuture<>();
        AppConfig.request("um", Collections.singletonMap("a", "j"), json -> {
            thread.complete(Thread.currentThread());
            reply.complete(json);
        });
        assertEquals("j", reply.get(10, TimeUnit.SECONDS).getString("a"));
        assertEquals(AppConfig.requestKey, reply.get().getString("k"));
        // The callback must run on a thread other than the main looper's.
        assertNotEquals(Looper.getMainLooper().getThread(), thread.get());

        CompletableFuture<JSONObject> missing = new CompletableFuture<>();
        // An action the stub doesn't handle gives the callback null.
        AppConfig.request("nothing", Collections.emptyMap(), missing::complete);
        assertNull(missing.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void fetchGetsMessagesUntilAcknowledged() throws Exception {
        // One message with id 7; sync runs before fetch, which then sends AppConfig.requestKey.
        backend.addMessage(new JSONObject().put("id", "7").put("ct", "hello").put("fc", false).put("url", ""));
        sync(false);
        JSONArray messages = new JSONArray(AppConfig.fetch(AppConfig.messagesUrl, AppConfig.requestKey));
        assertEquals("hello", messages.getJSONObject(0).getString("ct"));

        // Fetching with m=7 acknowledges that message, after which the list comes back empty.
        AppConfig.fetch(AppConfig.messagesUrl + "&m=7", AppConfig.requestKey);
        assertEquals(0, new JSONArray(AppConfig.fetch(AppConfig.messagesUrl, AppConfig.requestKey)).length());
    }
}
