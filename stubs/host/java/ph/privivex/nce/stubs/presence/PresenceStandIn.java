/*
 * Stand-in for the presence and synchronize web services (SettingsProvider.PRESENCE_WS_URL, port
 * nce.presence.port), run in-process on loopback by the tests and the start. It holds the signed-up
 * accounts and what each publishes, and answers the app's form posts (NCEMsisdn, RequesType,
 * Cookie, ...):
 *   POST /Presence     RequesType=publish   Status=open|closed [Msg] [Photo]: kept for the account
 *                      RequesType=subscribe Contacts=n1;n2;...: a JSON array, one entry a number:
 *                        {"number", "status":"active", "online", "msg", "photo"} for an account's
 *                        number (what it published), {"number", "status":"terminated"} otherwise
 *   POST /Synchronize  RequesType=synchronize3: {"presence_enabled", "presence_tag"} of the account
 * Numbers match on their last ten digits. Requests from numbers without an account get 403.
 */
package ph.privivex.nce.stubs.presence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.stubs.signup.SignUpServiceStandIn;

public final class PresenceStandIn {

    /** What an account published. */
    public static final class Published {
        public boolean online;
        public String message;
        public String photo;
        public int version;
    }

    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    private final Map<String, Published> published = new HashMap<String, Published>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final String host;
    private final int port;
    private HttpServer server;

    public PresenceStandIn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** The digits of a number, cut to its last ten: the form numbers are matched in. */
    static String key(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** A signed-up account. */
    public synchronized void addAccount(String msisdn) {
        accounts.put(key(msisdn), msisdn);
    }

    /**
     * Knows the accounts of the operator's sign-up service, by the subscriber's own number: those
     * it holds now and each it opens.
     */
    public PresenceStandIn learnAccountsFrom(SignUpServiceStandIn signUp) {
        signUp.addAccountListener(new SignUpServiceStandIn.AccountListener() {
            @Override
            public void onSignedUp(SignUpServiceStandIn.Account account) {
                addAccount(account.msisdn);
            }
        });
        for (SignUpServiceStandIn.Account account : signUp.getAccounts()) {
            addAccount(account.msisdn);
        }
        return this;
    }

    public synchronized boolean hasAccount(String number) {
        return accounts.containsKey(key(number));
    }

    /** What the account last published, or null. */
    public synchronized Published getPublished(String number) {
        return published.get(key(number));
    }

    /** The requests received, as "path RequesType NCEMsisdn". */
    public List<String> getLog() {
        return new ArrayList<String>(log);
    }

    public PresenceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/Presence", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "/Presence");
            }
        });
        server.createContext("/Synchronize", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange, "/Synchronize");
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    private void answer(HttpExchange exchange, String path) throws IOException {
        int code;
        String body;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                body = "POST only";
            } else {
                Map<String, String> form = form(read(exchange.getRequestBody()));
                log.add(path + " " + form.get("RequesType") + " " + form.get("NCEMsisdn"));
                String user = form.get("NCEMsisdn");
                if (user == null || !hasAccount(user)) {
                    code = 403;
                    body = "no account";
                } else if ("/Synchronize".equals(path)) {
                    code = 200;
                    body = settings(user);
                } else if ("publish".equals(form.get("RequesType"))) {
                    publish(user, form);
                    code = 200;
                    body = "OK";
                } else if ("subscribe".equals(form.get("RequesType"))) {
                    code = 200;
                    body = subscribe(form.get("Contacts"));
                } else {
                    code = 400;
                    body = "unknown RequesType";
                }
            }
        } catch (JSONException e) {
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 && !"OK".equals(body)
                ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized void publish(String user, Map<String, String> form) {
        Published state = published.get(key(user));
        if (state == null) {
            state = new Published();
            published.put(key(user), state);
        }
        state.online = !"closed".equalsIgnoreCase(form.get("Status"));
        if (form.containsKey("Msg")) {
            state.message = form.get("Msg");
        }
        if (form.containsKey("Photo")) {
            state.photo = form.get("Photo");
        }
        state.version++;
    }

    private synchronized String subscribe(String contacts) throws JSONException {
        JSONArray entries = new JSONArray();
        if (contacts != null) {
            for (String number : contacts.split(";")) {
                if (number.trim().length() == 0) {
                    continue;
                }
                JSONObject entry = new JSONObject();
                entry.put("number", number.trim());
                if (accounts.containsKey(key(number))) {
                    entry.put("status", "active");
                    Published state = published.get(key(number));
                    entry.put("online", state != null && state.online ? 1 : 0);
                    if (state != null && state.message != null) {
                        entry.put("msg", state.message);
                    }
                    if (state != null && state.photo != null) {
                        entry.put("photo", state.photo);
                    }
                } else {
                    entry.put("status", "terminated");
                }
                entries.put(entry);
            }
        }
        return entries.toString();
    }

    private synchronized String settings(String user) throws JSONException {
        Published state = published.get(key(user));
        JSONObject settings = new JSONObject();
        settings.put("presence_enabled", state == null || state.online ? 1 : 0);
        settings.put("presence_tag", String.valueOf(state == null ? 0 : state.version));
        return settings.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }
}
