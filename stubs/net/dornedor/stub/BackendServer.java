// Stand-in for the app's backend server, which these machines don't have: a small HTTP server
// (the JDK's com.sun.net.httpserver) on a free loopback port. Point the app at it with
// AppConfig.backendUrl = server.url() (or -Dnet.dornedor.backend=<url>).
//
// It keeps the remote config as data (key -> value, each with the config version it last changed
// in) and one account per device key (the X-Key header the app sends), and computes each answer
// from the request:
//   POST /sync      form v = the config version the app holds (0: everything)
//                   -> {"r":0, "v":latest version, "c":{keys changed after v, plus the account's
//                       premium flags}, "u":{the account: id, s status, t membership type, e expiry,
//                       m_e, m_i, ums, sumo}}
//   GET  /messages  the messages this device has not acknowledged yet; &m=<id> acknowledges one
//   POST /um, /pm   sign-in and membership: see MembershipService
//   POST /<other>   the handler added with handle(endpoint, handler); 404 without one
// Accounts start unpaid (membership type 0, premium flags "false"); only a test's own call to
// setMembership changes that.
package net.dornedor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendServer {
    /** Answers one endpoint: the device key and the request's parameters in, the JSON reply out. */
    public interface Handler {
        JSONObject handle(String key, Map<String, String> params) throws Exception;
    }

    /** Config flags only paid members get "true" for. */
    public static final String[] PREMIUM_KEYS = {"ntmd", "egd", "epd"};

    private final HttpServer server;
    private final Map<String, String> config = new HashMap<>();
    private final Map<String, Integer> changedIn = new HashMap<>();
    private int version;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Set<String>> acknowledged = new HashMap<>();
    private final Map<String, Handler> handlers = new HashMap<>();
    /** The sign-in and membership endpoints ("um", "pm"). */
    public final MembershipService membership;

    /** Starts a server holding the given config (key -> value). */
    public BackendServer(JSONObject initialConfig) throws IOException {
        for (Iterator<String> keys = initialConfig.keys(); keys.hasNext(); ) {
            String key = keys.next();
            putConfig(key, initialConfig.optString(key));
        }
        handlers.put("sync", this::sync);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        membership = new MembershipService(this);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets one config value; it is sent again to apps holding an older version. */
    public synchronized void putConfig(String key, String value) {
        config.put(key, value);
        changedIn.put(key, ++version);
    }

    /** Sets the membership of the account of one device key (type 1 is a paid member). */
    public synchronized void setMembership(String key, int type, String expiry) throws Exception {
        account(key).put("t", type).put("e", expiry);
    }

    /** Adds a message ({"id", "ct" text, "fc" not cancelable, "url"}) for every device. */
    public synchronized void addMessage(JSONObject message) {
        messages.add(message);
    }

    public synchronized void handle(String endpoint, Handler handler) {
        handlers.put(endpoint, handler);
    }

    /** The account of a device key, made unpaid on its first request. */
    public synchronized JSONObject account(String key) throws Exception {
        JSONObject account = accounts.get(key);
        if (account == null) {
            account = new JSONObject().put("id", "u" + (accounts.size() + 1)).put("s", 0).put("t", 0)
                    .put("ums", url() + "premium");
            accounts.put(key, account);
        }
        return account;
    }

    private synchronized JSONObject sync(String key, Map<String, String> params) throws Exception {
        int since = Integer.parseInt(params.getOrDefault("v", "0"));
        JSONObject account = account(key);
        JSONObject changed = new JSONObject();
        for (Map.Entry<String, String> entry : config.entrySet())
            if (changedIn.get(entry.getKey()) > since)
                changed.put(entry.getKey(), entry.getValue());
        for (String flag : PREMIUM_KEYS)
            changed.put(flag, String.valueOf(account.optInt("t") == 1));
        return new JSONObject().put("r", 0).put("v", version).put("c", changed).put("u", account);
    }

    private synchronized JSONArray messages(String key, Map<String, String> params) {
        Set<String> seen = acknowledged.computeIfAbsent(key, k -> new HashSet<>());
        String ack = params.get("m");
        if (ack != null)
            seen.add(ack);
        JSONArray unseen = new JSONArray();
        for (JSONObject message : messages)
            if (!seen.contains(message.optString("id")))
                unseen.put(message);
        return unseen;
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            String key = exchange.getRequestHeaders().getFirst("X-Key");
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String endpoint = exchange.getRequestURI().getPath().substring(1);
            Handler handler;
            synchronized (this) {
                handler = handlers.get(endpoint);
            }
            if (key == null) {
                status = 403;
                body = "no device key";
            } else if (endpoint.equals("messages"))
                body = messages(key, params).toString();
            else if (handler == null) {
                status = 404;
                body = "no endpoint " + endpoint;
            } else
                body = handler.handle(key, params).toString();
        } catch (Exception e) {
            status = 500;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
