/*
 * Stand-in for the billing web service behind SettingsProvider.GET_TRANSFER_LIMIT (the JSON POST
 * {"x-function", "FICS"} service of the balance and transfer screens) and the card payment page,
 * run in-process on loopback by the tests and the start. It never takes money: a top-up or
 * payment of any kind (a function other than the two below, or the payment page) is answered
 * 402 Payment Required, as a billing service that can't be had would. It answers the balance
 * inquiry (GetTransferLimit) and moves balance from one subscriber to another (INAPPBT) within
 * the sender's balance. The balances are the SIP stand-in's account state (kept there under
 * "BALANCE"); made without a SIP stand-in, it keeps them itself. The operator's answer to a
 * "BAL" SMS is balanceSms.
 */
package ph.privivex.nce.stubs.billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.stubs.sip.SipServerStandIn;

public final class BillingStandIn {

    /** The key of an account's balance in the SIP stand-in's account settings. */
    public static final String BALANCE = "BALANCE";

    private final String host;
    private final int port;
    private final SipServerStandIn sip;
    private final Map<String, String> ownBalances = new ConcurrentHashMap<String, String>();
    private final List<String> transfers = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private int transactions = 0;
    private HttpServer server;

    public BillingStandIn(String host, int port, SipServerStandIn sip) {
        this.host = host;
        this.port = port;
        this.sip = sip;
    }

    /** At the host and port that SettingsProvider names, keeping the balances itself. */
    public BillingStandIn() {
        this(System.getProperty("nce.host", "127.0.0.1"), Integer.getInteger("nce.ws.port", 8080), null);
    }

    // ---- balances

    public synchronized void setBalance(String msisdn, String amount) {
        String value = money(new BigDecimal(amount));
        if (sip != null) {
            SipServerStandIn.Account account = sip.accountOf(msisdn);
            if (account == null) {
                throw new IllegalArgumentException("no account " + msisdn);
            }
            account.settings.put(BALANCE, value);
        } else {
            ownBalances.put(numberKey(msisdn), value);
        }
    }

    /** The balance held for the number ("0.00" when none), or null when there is no such subscriber. */
    public synchronized String getBalance(String msisdn) {
        if (sip != null) {
            SipServerStandIn.Account account = sip.accountOf(msisdn);
            if (account == null) {
                return null;
            }
            String balance = account.settings.get(BALANCE);
            return balance != null ? balance : "0.00";
        }
        String balance = ownBalances.get(numberKey(msisdn));
        return balance != null ? balance : "0.00";
    }

    /** Numbers match on their last ten digits, as the app sends them. */
    private static String numberKey(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** The text the operator sends back to a "BAL" SMS. */
    public String balanceSms(String msisdn) {
        return "Your Voopee balance is RM " + getBalance(msisdn);
    }

    /** "from to amount id" of each transfer made, oldest first. */
    public List<String> getTransfers() {
        synchronized (transfers) {
            return new ArrayList<String>(transfers);
        }
    }

    /** The function (or path) of each request, oldest first. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<String>(log);
        }
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    // ---- functions

    private JSONObject transferLimit(JSONObject fics) throws JSONException {
        String from = fics.optString("FROM_USER");
        String balance = getBalance(from);
        if (balance == null) {
            return null;
        }
        return new JSONObject().put("current_balance", balance).put("max_allowed_transfer", balance);
    }

    private synchronized JSONObject transfer(JSONObject fics) throws JSONException {
        String from = fics.optString("FROM_USER");
        String to = fics.optString("TO_USER");
        JSONObject answer = new JSONObject().put("to_user", to).put("currency", "RM");
        String fromBalance = getBalance(from);
        String toBalance = getBalance(to);
        BigDecimal amount;
        try {
            amount = new BigDecimal(fics.optString("BODY1"));
        } catch (NumberFormatException e) {
            amount = BigDecimal.ZERO;
        }
        if (fromBalance == null) {
            return answer.put("status", "403").put("message", "Unknown subscriber " + from);
        }
        BigDecimal balance = new BigDecimal(fromBalance);
        answer.put("currentBalance", fromBalance).put("allowed_max_transfer", fromBalance);
        if (toBalance == null || numberKey(to).equals(numberKey(from))) {
            return answer.put("status", "404").put("message", "Transfer to " + to + " is not possible.");
        }
        if (amount.signum() <= 0) {
            return answer.put("status", "400").put("message", "Enter an amount to transfer.");
        }
        if (amount.compareTo(balance) > 0) {
            return answer.put("status", "402").put("message",
                    "Transfer of RM " + money(amount) + " exceeds your balance of RM " + fromBalance + ".");
        }
        String left = money(balance.subtract(amount));
        setBalance(from, left);
        setBalance(to, money(new BigDecimal(toBalance).add(amount)));
        String id = "T" + (++transactions);
        transfers.add(from + " " + to + " " + money(amount) + " " + id);
        return answer.put("status", "200")
                .put("message", "RM " + money(amount) + " transferred to " + to + ".")
                .put("ts", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()))
                .put("actualTransfer", money(amount))
                .put("transaction_id", id)
                .put("currentBalance", left)
                .put("allowed_max_transfer", left);
    }

    // ---- transport

    public BillingStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (!"/GetTransferLimit".equals(path) || !"POST".equals(exchange.getRequestMethod())) {
                    log.add(exchange.getRequestMethod() + " " + path);
                    send(exchange, 402, "text/html",
                            "<html><body>Payment Required</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                try {
                    JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    String function = request.optString("x-function");
                    JSONObject fics = request.optJSONObject("FICS");
                    log.add(function);
                    JSONObject body = null;
                    if (fics != null && "GetTransferLimit".equals(function)) {
                        body = transferLimit(fics);
                    } else if (fics != null && "INAPPBT".equals(function)) {
                        body = transfer(fics);
                    } else {
                        send(exchange, 402, "application/json",
                                "{\"message\":\"Payment Required\"}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    if (body == null) {
                        send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    JSONObject answer = new JSONObject().put("FICS", new JSONObject().put("BODY1", body));
                    send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", ("bad request: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
