// Stand-in for the app's sign-in and membership service, which these machines don't have: the
// "um" and "pm" endpoints of BackendServer, with e-mail accounts kept in memory. Mail is not sent
// but kept per address (mail(e-mail)). A paid membership is active on at most one device: a device
// logged in to a paid account elsewhere gets type 2 until it restores the membership onto itself.
//   POST /um  a=l m p   log this device in              -> {"r":0} | {"r":1,"m":why}
//             a=r m     register, mail a new password    -> {"r":0,"m":"sent to ..."} | r 1
//             a=s m     mail the password again          -> {"r":0,"m":...} | r 1
//             a=x       log this device out              -> {"r":0}
//             a=j       the premium screen's sections    -> {"r":0,"d":[{"t", "c"|"b"|"p"|"d", "x"?}]}
//             a=o       the account's devices            -> {"r":0,"d":[{"n","i"}],"m","h"}; this device has i -2
//             a=k i     log device i out                 -> {"r":0} | r 1
//             a=b       move the paid membership here    -> {"r":0} | r 1
//   POST /pm  i=x       the account's orders             -> {"r":0,"d":[{"transId","descChange","descTrans"}]}
// The device's account record in BackendServer (read by /sync) gets "m_e" and, by membership,
// "t" 0 logged out, 1 paid here (with "e"), 2 paid on another device, 3 logged in without pay.
// Accounts start unpaid; only a test's own call to setPaid changes that.
package net.dornedor.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MembershipService {
    private static final class Account {
        String password;
        String expiry;
        String activeDevice;
        final List<String> devices = new ArrayList<>();
        final JSONArray orders = new JSONArray();
    }

    private final BackendServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> loggedIn = new HashMap<>();
    private final Map<String, Integer> deviceIds = new LinkedHashMap<>();
    private final Map<String, String> mailbox = new HashMap<>();
    private final Random random = new Random();
    /** What a=j sends: the sections of the premium screen, as JSON. */
    public volatile String sections = "["
            + "{\"t\":\"Notice\",\"c\":\"Premium members get night mode and original-size downloads.\"},"
            + "{\"t\":\"Colours\",\"b\":[[\"Premium is active\",\"43A047\"],[\"Premium on another device\",\"FB8C00\"],[\"No premium\",\"E53935\"]]},"
            + "{\"t\":\"Points and orders\",\"p\":1},"
            + "{\"t\":\"Devices\",\"d\":1,\"x\":1}]";

    public MembershipService(BackendServer server) {
        this.server = server;
        server.handle("um", this::account);
        server.handle("pm", this::orders);
    }

    /** Makes an account, as registering does, without mail. */
    public synchronized void addAccount(String email, String password) {
        Account account = new Account();
        account.password = password;
        accounts.put(email, account);
    }

    /** Marks the account paid until expiry (null: unpaid again) and records the order. */
    public synchronized void setPaid(String email, String expiry) throws Exception {
        Account account = accounts.get(email);
        account.expiry = expiry;
        if (expiry != null)
            account.orders.put(new JSONObject().put("transId", "T" + (1000 + account.orders.length()))
                    .put("descChange", "Premium").put("descTrans", "until " + expiry));
        for (String device : account.devices)
            update(device);
    }

    /** The last mail sent to the address, or null. */
    public synchronized String mail(String email) {
        return mailbox.get(email);
    }

    private synchronized JSONObject account(String key, Map<String, String> params) throws Exception {
        String email = params.get("m");
        Account account = email == null ? null : accounts.get(email);
        String mine = loggedIn.get(key);
        switch (String.valueOf(params.get("a"))) {
            case "l":
                if (account == null || !account.password.equals(params.get("p")))
                    return fail("Wrong e-mail or password.");
                logOut(key);
                loggedIn.put(key, email);
                account.devices.add(key);
                update(key);
                return ok();
            case "r":
                if (account != null)
                    return fail("This e-mail is already registered.");
                addAccount(email, String.valueOf(100000 + random.nextInt(900000)));
                return sendPassword(email);
            case "s":
                if (account == null)
                    return fail("No account with this e-mail.");
                return sendPassword(email);
            case "x":
                logOut(key);
                return ok();
            case "j":
                return ok().put("d", new JSONArray(sections));
            case "o":
                if (mine == null)
                    return fail("Not logged in.");
                JSONArray devices = new JSONArray();
                for (String device : accounts.get(mine).devices)
                    devices.put(new JSONObject().put("n", "Device " + deviceId(device)).put("i", device.equals(key) ? -2 : deviceId(device)));
                return ok().put("d", devices).put("m", devices.length() + " device(s) logged in")
                        .put("h", "Remove a device to log it out of your account.");
            case "k":
                for (String device : mine == null ? new ArrayList<String>() : accounts.get(mine).devices)
                    if (String.valueOf(deviceId(device)).equals(params.get("i")) && !device.equals(key)) {
                        logOut(device);
                        return ok();
                    }
                return fail("No such device.");
            case "b":
                if (mine == null || accounts.get(mine).expiry == null)
                    return fail("No membership to restore.");
                String before = accounts.get(mine).activeDevice;
                accounts.get(mine).activeDevice = key;
                if (before != null)
                    update(before);
                update(key);
                return ok();
            default:
                return fail("Unknown action.");
        }
    }

    private synchronized JSONObject orders(String key, Map<String, String> params) throws Exception {
        String mine = loggedIn.get(key);
        if (mine == null)
            return fail("Not logged in.");
        return ok().put("d", accounts.get(mine).orders);
    }

    private JSONObject sendPassword(String email) throws Exception {
        mailbox.put(email, "Your password: " + accounts.get(email).password);
        return ok().put("m", "Your password has been sent to " + email + ".");
    }

    private void logOut(String key) throws Exception {
        String email = loggedIn.remove(key);
        if (email != null) {
            Account account = accounts.get(email);
            account.devices.remove(key);
            if (key.equals(account.activeDevice))
                account.activeDevice = null;
        }
        update(key);
    }

    /** Writes the device's membership into its account record. */
    private void update(String key) throws Exception {
        JSONObject record = server.account(key);
        String email = loggedIn.get(key);
        Account account = email == null ? null : accounts.get(email);
        int type = account == null ? 0 : account.expiry == null ? 3 : key.equals(account.activeDevice) ? 1 : 2;
        record.put("t", type).put("e", type == 1 ? account.expiry : null).put("m_e", email);
    }

    private int deviceId(String key) {
        return deviceIds.computeIfAbsent(key, k -> deviceIds.size() + 1);
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("r", 0);
    }

    private static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("r", 1).put("m", message);
    }
}
