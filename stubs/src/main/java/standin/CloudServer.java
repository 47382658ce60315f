/*
 * Stand-in for the app's cloud server, which is not part of this project: it answers the "T"
 * requests on MPlace/G08_SRV/<token> from its own state (accounts, the gateways bound to them, their
 * sub-accounts, the add tokens it issued, a firmware version), encrypted on MPlace/G08_APP/<token>.
 * Run alone: java standin.CloudServer [brokerUrl]
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer extends MqttStandIn {
    /** S codes: 0 success, 1 wrong account or password, 2 account exists, 3 unknown mail, 4 not allowed. */
    static final String OK = "0", WRONG_LOGIN = "1", EXISTS = "2", NO_MAIL = "3", NOT_ALLOWED = "4";

    static class Account {
        String password, mail;
        Account(String password, String mail) {
            this.password = password;
            this.mail = mail;
        }
    }

    static class Gateway {
        String w1m, w2m, wm, name = "Gateway", owner;
        /** Time (unix s) of the backup the server holds for it; 0: none. */
        long backupAt;
        final List<String> subAccounts = new ArrayList<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Gateway> gateways = new LinkedHashMap<>();
    final Map<String, String> addTokens = new LinkedHashMap<>();
    public String firmwareVersion = "2.0.1", firmwareNotes = "<p>Faster pairing</p>";

    public CloudServer(String brokerUrl) throws Exception {
        super(brokerUrl, "MPlace/G08_SRV/+");
    }

    public static void main(String[] args) throws Exception {
        new CloudServer(args.length > 0 ? args[0] : "tcp://127.0.0.1:1883");
        System.out.println("cloud server stand-in running");
    }

    public synchronized void addAccount(String user, String password, String mail) {
        accounts.put(user, new Account(password, mail));
    }

    /** Binds a gateway to its owner, as add_gw does. */
    public synchronized void addGateway(String owner, String w1m, String w2m, String wm, String name) {
        Gateway gateway = new Gateway();
        gateway.w1m = w1m;
        gateway.w2m = w2m;
        gateway.wm = wm;
        gateway.name = name;
        gateway.owner = owner;
        gateways.put(w1m, gateway);
    }

    public synchronized String password(String user) {
        return accounts.containsKey(user) ? accounts.get(user).password : null;
    }

    public synchronized String mail(String user) {
        return accounts.containsKey(user) ? accounts.get(user).mail : null;
    }

    /** Adds a sub-account to a gateway, as add_subaccount does. */
    public synchronized void addSubAccount(String w1m, String user) {
        gateways.get(w1m).subAccounts.add(user);
    }

    /** Stores a backup of the gateway, taken at the given time (unix s). */
    public synchronized void backUp(String w1m, long at) {
        gateways.get(w1m).backupAt = at;
    }

    public synchronized long backupTime(String w1m) {
        return gateways.get(w1m).backupAt;
    }

    public synchronized String owner(String w1m) {
        return gateways.containsKey(w1m) ? gateways.get(w1m).owner : null;
    }

    public synchronized List<String> subAccounts(String w1m) {
        return new ArrayList<>(gateways.get(w1m).subAccounts);
    }

    public synchronized String gatewayName(String w1m) {
        return gateways.get(w1m).name;
    }

    /** Tells the app on that token that its session ended, as the server's alife answer does. */
    public void forceLogout(String token) throws Exception {
        send("MPlace/G08_APP/" + token, new JSONObject().put("T", "alife").put("S", "1"));
    }

    @Override
    protected synchronized void handle(String topic, JSONObject request) throws Exception {
        String token = topic.substring(topic.lastIndexOf('/') + 1);
        JSONObject reply = new JSONObject();
        String status = answer(request, reply);
        if (status != null) {
            send("MPlace/G08_APP/" + token, reply.put("T", request.optString("T")).put("S", status));
        }
    }

    private boolean loggedIn(JSONObject request) {
        Account account = accounts.get(request.optString("A"));
        return account != null && account.password.equals(request.optString("P"));
    }

    private boolean member(Gateway gateway, String user) {
        return gateway != null && (user.equals(gateway.owner) || gateway.subAccounts.contains(user));
    }

    /** Fills the reply and gives its S, or null where the server does not answer. */
    private String answer(JSONObject request, JSONObject reply) throws Exception {
        String user = request.optString("A");
        Account account = accounts.get(user);
        switch (request.optString("T")) {
            case "register":
                if (user.isEmpty() || accounts.containsKey(user)) {
                    return EXISTS;
                }
                addAccount(user, request.optString("P"), request.optString("E"));
                return OK;
            case "login":
                if (!loggedIn(request)) {
                    return WRONG_LOGIN;
                }
                JSONArray list = new JSONArray();
                for (Gateway gateway : gateways.values()) {
                    if (member(gateway, user)) {
                        list.put(new JSONObject().put("W1M", gateway.w1m).put("W2M", gateway.w2m)
                                .put("WM", gateway.wm).put("GN", gateway.name)
                                .put("M", user.equals(gateway.owner) ? "Y" : "N"));
                    }
                }
                reply.put("E", account.mail).put("G", list);
                return OK;
            case "forget":
                for (Account each : accounts.values()) {
                    if (each.mail.equalsIgnoreCase(request.optString("E"))) {
                        // The new password goes out by mail; here it is only stored.
                        each.password = UUID.randomUUID().toString().substring(0, 8);
                        return OK;
                    }
                }
                return NO_MAIL;
            case "modify":
                if (account == null || !account.password.equals(request.optString("OP"))) {
                    return WRONG_LOGIN;
                }
                account.password = request.optString("NP");
                return OK;
            case "modify_mail":
                if (!loggedIn(request)) {
                    return WRONG_LOGIN;
                }
                account.mail = request.optString("E");
                return OK;
            case "gw_authorize":
                if (account == null) {
                    return WRONG_LOGIN;
                }
                JSONArray owned = new JSONArray();
                for (Gateway gateway : gateways.values()) {
                    if (member(gateway, user)) {
                        owned.put(new JSONObject().put("W1M", gateway.w1m).put("GN", gateway.name)
                                .put("SA", String.join(",", gateway.subAccounts)).put("BD", gateway.backupAt));
                    }
                }
                reply.put("G", owned);
                return OK;
            case "add_gw":
                String w1m = request.optString("W1M");
                if (account == null || w1m.isEmpty()) {
                    return WRONG_LOGIN;
                }
                if (gateways.containsKey(w1m) && !user.equals(gateways.get(w1m).owner)) {
                    return NOT_ALLOWED;
                }
                addGateway(user, w1m, request.optString("W2M"), request.optString("WM"), "Gateway");
                return OK;
            case "get_add_token":
                if (account == null) {
                    return WRONG_LOGIN;
                }
                String addToken = UUID.randomUUID().toString().replace("-", "");
                addTokens.put(addToken, user);
                reply.put("K", addToken);
                return OK;
            case "add_subaccount":
                Gateway target = gateways.get(request.optString("G"));
                String sub = request.optString("SA");
                if (!loggedIn(request)) {
                    return WRONG_LOGIN;
                }
                if (target == null || !user.equals(target.owner) || !sub.equals(addTokens.remove(request.optString("AK")))) {
                    return NOT_ALLOWED;
                }
                if (!target.subAccounts.contains(sub)) {
                    target.subAccounts.add(sub);
                }
                return OK;
            case "del_authorize":
                Gateway owner = gateways.get(request.optString("G"));
                if (!loggedIn(request)) {
                    return WRONG_LOGIN;
                }
                if (owner == null || !user.equals(owner.owner) || !owner.subAccounts.remove(request.optString("SA"))) {
                    return NOT_ALLOWED;
                }
                return OK;
            case "reply":
                Gateway source = gateways.get(request.optString("SG"));
                if (!loggedIn(request)) {
                    return WRONG_LOGIN;
                }
                Gateway copy = gateways.get(request.optString("RG"));
                if (!member(source, user) || !member(copy, user)) {
                    return NOT_ALLOWED;
                }
                // The source's backup is copied to the account's current gateway.
                copy.backupAt = source.backupAt;
                reply.put("GN", source.name);
                return OK;
            case "gw_rename":
                Gateway renamed = gateways.get(request.optString("G"));
                if (!member(renamed, user)) {
                    return NOT_ALLOWED;
                }
                renamed.name = request.optString("N");
                return OK;
            case "gw_version":
                reply.put("V", firmwareVersion).put("E", firmwareNotes);
                return OK;
            default:
                // verify_mail and alife get no answer.
                return null;
        }
    }
}
