/*
 * Stand-in for the sign-up web service (the JSON POST service behind HTTP_SIGNUP_WS_HOST/PORT), run
 * in-process on loopback by the tests and the start. It answers the functions the app posts in
 * "x-function": GetVerificationCode (issues a four-digit access code and sends it to the number by
 * SMS), GetCode (checks the code, or the OOB identifier the phone sent by SMS, and answers with the
 * sign-up state and the key), OOB (names the number the identifier SMS goes to), GetNumbers (offers
 * free numbers to a verified subscriber) and SignUp (gives the chosen number to the subscriber and
 * keeps the account). Everything it answers comes from what it issued and was sent. Its accounts
 * can be kept in a file (keepRecordIn), as an operator's records outlive a run.
 */
package ph.privivex.nce.stubs.signup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class SignUpServiceStandIn {

    /** Carries the service's text messages to the phone they are addressed to. */
    public interface SmsGateway {
        void deliver(String from, String to, String body);
    }

    /** Told of every account the service opens (the SIP server of the same operator learns it here). */
    public interface AccountListener {
        void onSignedUp(Account account);
    }

    /** A text message the service sent or received. */
    public static final class Sms {
        public final String from;
        public final String to;
        public final String body;

        Sms(String from, String to, String body) {
            this.from = from;
            this.to = to;
            this.body = body;
        }
    }

    /** A signed-up user: the number given out, the phone's own number and what the app sent. */
    public static final class Account {
        public final String number;
        public final String msisdn;
        public final String key;
        public final String token;
        public final String userAgent;

        Account(String number, String msisdn, String key, String token, String userAgent) {
            this.number = number;
            this.msisdn = msisdn;
            this.key = key;
            this.token = token;
            this.userAgent = userAgent;
        }
    }

    /** A phone number on its way through sign-up. */
    private static final class Subscriber {
        final String msisdn;
        String code;
        int codeRequests = 0;
        int wrongCodes = 0;
        boolean verified = false;
        String key;
        String udid;
        final List<String> offered = new ArrayList<String>();

        Subscriber(String msisdn) {
            this.msisdn = msisdn;
        }
    }

    /** Wrong codes in a row before the code is withdrawn. */
    static final int MAX_WRONG_CODES = 3;
    /** Codes sent to one number before it may not sign up any more. */
    static final int MAX_CODE_REQUESTS = 5;
    /** Numbers offered at a time. */
    static final int NUMBERS_OFFERED = 5;

    private final String host;
    private final int requestedPort;
    private final String smsNumber;
    private final String cookie;
    private final Random random = new Random();
    private HttpServer server;

    private final Map<String, Subscriber> subscribers = new LinkedHashMap<String, Subscriber>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** OOB identifiers received by SMS, and the number each came from. */
    private final Map<String, String> identifiers = new LinkedHashMap<String, String>();
    private final Set<String> blacklisted = new HashSet<String>();
    private final List<Sms> sent = new ArrayList<Sms>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private volatile SmsGateway smsGateway;
    private final List<AccountListener> accountListeners = new CopyOnWriteArrayList<AccountListener>();
    private File record;

    /**
     * @param smsNumber the service's own number: access codes come from it, identifier SMS go to it
     * @param cookie    the COOKIE the app must send, or null to take any
     */
    public SignUpServiceStandIn(String host, int port, String smsNumber, String cookie) {
        this.host = host;
        this.requestedPort = port;
        this.smsNumber = smsNumber;
        this.cookie = cookie;
    }

    public SignUpServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, requestedPort), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public void setSmsGateway(SmsGateway gateway) {
        this.smsGateway = gateway;
    }

    public void addAccountListener(AccountListener listener) {
        accountListeners.add(listener);
    }

    /**
     * Keeps the accounts in the file: those written there before are the service's again, and
     * every account opened from now on is written to it.
     */
    public synchronized SignUpServiceStandIn keepRecordIn(File file) throws IOException, JSONException {
        record = file;
        if (file.exists()) {
            JSONArray kept = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < kept.length(); i++) {
                JSONObject a = kept.getJSONObject(i);
                accounts.put(a.getString("number"), new Account(a.getString("number"), a.getString("msisdn"),
                        a.getString("key"), a.optString("token", null), a.optString("userAgent", "")));
            }
        }
        return this;
    }

    /** An account the operator opened earlier, for another subscriber's own number. */
    public void addAccount(String number, String msisdn) throws IOException {
        Account account = new Account(digits(number), digits(msisdn), newKey(), null, "");
        synchronized (this) {
            accounts.put(account.number, account);
        }
        opened(Collections.singletonList(account));
    }

    /** Writes the record, then tells the listeners of the accounts opened. */
    private void opened(List<Account> opened) throws IOException {
        if (opened.isEmpty()) {
            return;
        }
        synchronized (this) {
            if (record != null) {
                JSONArray kept = new JSONArray();
                try {
                    for (Account a : accounts.values()) {
                        kept.put(new JSONObject().put("number", a.number).put("msisdn", a.msisdn).put("key", a.key)
                                .put("token", a.token).put("userAgent", a.userAgent));
                    }
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                record.getParentFile().mkdirs();
                Files.write(record.toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        for (AccountListener listener : accountListeners) {
            for (Account account : opened) {
                listener.onSignedUp(account);
            }
        }
    }

    // ---- state (the tests and the start read and seed it)

    public synchronized void blacklist(String msisdn) {
        blacklisted.add(digits(msisdn));
    }

    public synchronized Account getAccount(String number) {
        return accounts.get(digits(number));
    }

    public synchronized Account getAccountOf(String msisdn) {
        String key = digits(msisdn);
        for (Account account : accounts.values()) {
            if (account.msisdn.equals(key)) {
                return account;
            }
        }
        return null;
    }

    public synchronized List<Account> getAccounts() {
        return new ArrayList<Account>(accounts.values());
    }

    /** The access code last sent to the number, or null. */
    public synchronized String getIssuedCode(String msisdn) {
        Subscriber subscriber = subscribers.get(digits(msisdn));
        return subscriber != null ? subscriber.code : null;
    }

    public synchronized List<Sms> getSentSms() {
        return new ArrayList<Sms>(sent);
    }

    /** The x-function of every request, oldest first. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    /** A text message from a phone to the service's number: an OOB identifier. */
    public void receiveSms(String from, String to, String body) {
        synchronized (this) {
            if (body != null && body.trim().length() > 0 && smsNumber.equals(digits(to))) {
                identifiers.put(body.trim(), digits(from));
            }
        }
    }

    // ---- transport

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        List<Sms> toSend = new ArrayList<Sms>();
        List<Account> opened = new ArrayList<Account>();
        try {
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                answer = new JSONObject();
            } else {
                JSONObject request = new JSONObject(read(exchange.getRequestBody()));
                String function = request.optString("x-function", "");
                JSONObject fics = request.optJSONObject("FICS");
                if (fics == null) {
                    fics = new JSONObject();
                }
                log.add(function);
                if (cookie != null && fics.has("COOKIE") && !cookie.equals(fics.optString("COOKIE"))) {
                    status = 403;
                    answer = new JSONObject();
                } else {
                    answer = answer(function, fics, toSend, opened);
                    if (answer == null) {
                        status = 404;
                        answer = new JSONObject();
                    }
                }
            }
        } catch (JSONException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] data = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
        // messages and news of new accounts leave once the answer is out, as a real service's would
        SmsGateway gateway = smsGateway;
        if (gateway != null) {
            for (Sms sms : toSend) {
                gateway.deliver(sms.from, sms.to, sms.body);
            }
        }
        opened(opened);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toString("UTF-8");
    }

    private synchronized JSONObject answer(String function, JSONObject fics, List<Sms> toSend, List<Account> opened)
            throws JSONException {
        if ("GetVerificationCode".equals(function)) {
            return reply(function, getVerificationCode(fics, toSend));
        } else if ("GetCode".equals(function)) {
            return reply(function, getCode(fics));
        } else if ("OOB".equals(function)) {
            return reply("GET_OOB_DEST", oob(fics));
        } else if ("GetNumbers".equals(function)) {
            return reply(function, getNumbers(fics));
        } else if ("SignUp".equals(function)) {
            return reply(function, signUp(fics, opened));
        }
        return null;
    }

    private static JSONObject reply(String function, JSONObject fics) throws JSONException {
        JSONObject reply = new JSONObject();
        reply.put("x-function", function);
        reply.put("FICS", fics);
        return reply;
    }

    // ---- functions

    /** Issues a code for the number and texts it there; BODY1 hands the number back. */
    private JSONObject getVerificationCode(JSONObject fics, List<Sms> toSend) throws JSONException {
        JSONObject out = new JSONObject();
        String sentMsisdn = fics.optString("MSISDN", "");
        String msisdn = digits(sentMsisdn);
        if (msisdn.length() == 0) {
            return out;
        }
        if (blacklisted.contains(msisdn)) {
            out.put("BODY1", "not valid to sign-up");
            return out;
        }
        Subscriber subscriber = subscriber(msisdn);
        subscriber.codeRequests++;
        if (subscriber.codeRequests > MAX_CODE_REQUESTS) {
            out.put("BODY1", "not valid to sign-up!!!");
            return out;
        }
        subscriber.code = String.valueOf(1000 + random.nextInt(9000));
        subscriber.wrongCodes = 0;
        String text = "Enter this code into Voopee. Your code is " + subscriber.code + ".";
        Sms sms = new Sms(smsNumber, msisdn, text);
        sent.add(sms);
        toSend.add(sms);
        out.put("BODY1", "MSISDN=" + sentMsisdn);
        return out;
    }

    /**
     * Checks the access code sent for a number, or finds the number an OOB identifier came from.
     * BODY1 carries the state and the key as the SIP server would give them; no BODY1 means the
     * identifier has not arrived yet.
     */
    private JSONObject getCode(JSONObject fics) throws JSONException {
        JSONObject out = new JSONObject();
        String code = fics.optString("CODE", "");
        String msisdn = digits(fics.optString("MSISDN", ""));
        Subscriber subscriber;
        if (msisdn.length() == 0 || (!subscribers.containsKey(msisdn) && identifiers.containsKey(code))) {
            // OOB: the identifier SMS proves the SIM
            String from = identifiers.get(code);
            if (from == null) {
                from = identifiers.get(fics.optString("UDID", ""));
            }
            if (from == null) {
                return out;
            }
            subscriber = subscriber(from);
            subscriber.verified = true;
        } else {
            subscriber = subscribers.get(msisdn);
            if (subscriber == null || subscriber.code == null) {
                out.put("BODY1", "STATE=SIGN_UP_GET_CODE_ERROR");
                return out;
            }
            if (!subscriber.code.equals(code)) {
                subscriber.wrongCodes++;
                if (subscriber.wrongCodes >= MAX_WRONG_CODES) {
                    subscriber.code = null;
                    out.put("BODY1", "STATE=SIGN_UP_MAXIMUM_COUNT_REACHED");
                } else {
                    out.put("BODY1", "STATE=SIGN_UP_GET_CODE_ERROR");
                }
                return out;
            }
            subscriber.verified = true;
            subscriber.wrongCodes = 0;
        }
        subscriber.udid = fics.optString("UDID", subscriber.udid);
        Account existing = null;
        for (Account account : accounts.values()) {
            if (account.msisdn.equals(subscriber.msisdn)) {
                existing = account;
            }
        }
        if (existing != null) {
            out.put("BODY1", "STATE=ALREADY_REGISTERED;KEY=" + existing.key);
        } else {
            subscriber.key = newKey();
            out.put("BODY1", "STATE=SIGN_UP;KEY=" + subscriber.key);
        }
        return out;
    }

    private JSONObject oob(JSONObject fics) throws JSONException {
        JSONObject out = new JSONObject();
        out.put("OOB_DESTINATION", smsNumber);
        return out;
    }

    /** CODE is "key;msisdn"; a verified number is offered free numbers in BODY1, ';'-separated. */
    private JSONObject getNumbers(JSONObject fics) throws JSONException {
        JSONObject out = new JSONObject();
        String code = fics.optString("CODE", "");
        int semicolon = code.lastIndexOf(';');
        String msisdn = digits(semicolon >= 0 ? code.substring(semicolon + 1) : code);
        Subscriber subscriber = subscribers.get(msisdn);
        if (subscriber == null || !subscriber.verified) {
            return out;
        }
        for (int i = subscriber.offered.size() - 1; i >= 0; i--) {
            if (accounts.containsKey(subscriber.offered.get(i))) {
                subscriber.offered.remove(i);
            }
        }
        while (subscriber.offered.size() < NUMBERS_OFFERED) {
            String number = freeNumber();
            if (!subscriber.offered.contains(number)) {
                subscriber.offered.add(number);
            }
        }
        StringBuilder body = new StringBuilder();
        for (String number : subscriber.offered) {
            if (body.length() > 0) {
                body.append(';');
            }
            body.append(number);
        }
        out.put("BODY1", body.toString());
        return out;
    }

    /**
     * Gives a verified subscriber one of the numbers offered; the answer carries the welcome SMS
     * the app files in its inbox. A number that was taken meanwhile is refused with ERRORTXT.
     */
    private JSONObject signUp(JSONObject fics, List<Account> opened) throws JSONException {
        JSONObject out = new JSONObject();
        String msisdn = digits(fics.optString("MSISDN", ""));
        String number = digits(fics.optString("USERNAME", ""));
        Subscriber subscriber = subscribers.get(msisdn);
        if (subscriber == null || !subscriber.verified) {
            return out;
        }
        if (number.length() == 0 || !subscriber.offered.contains(number) || accounts.containsKey(number)) {
            out.put("ERRORTXT", "number not available");
            return out;
        }
        Account account = new Account(number, msisdn, subscriber.key != null ? subscriber.key : newKey(),
                fics.optString("TOKEN", null), fics.optString("USER_AGENT", ""));
        accounts.put(number, account);
        opened.add(account);
        subscriber.offered.clear();
        out.put("SMS_MSG", "Your new number is " + number + ".");
        out.put("SMS_FROM", smsNumber);
        out.put("XSRTS", String.valueOf(System.currentTimeMillis() / 1000L));
        return out;
    }

    // ---- helpers

    private Subscriber subscriber(String msisdn) {
        Subscriber subscriber = subscribers.get(msisdn);
        if (subscriber == null) {
            subscriber = new Subscriber(msisdn);
            subscribers.put(msisdn, subscriber);
        }
        return subscriber;
    }

    private String freeNumber() {
        while (true) {
            String number = "6392" + String.format("%08d", random.nextInt(100000000));
            if (!accounts.containsKey(number)) {
                return number;
            }
        }
    }

    private String newKey() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    static String digits(String number) {
        return number == null ? "" : number.replaceAll("[^0-9]", "");
    }
}
