/*
 * Stand-in for the account web service behind SettingsProvider.ACCOUNT_WS_URL, run in-process on
 * loopback by the tests and the start. POST /UploadPhoto takes the multipart form of
 * UploadPhotoWSClient (NCEMsisdn/Msisdn for the user's own photo, Room or Prefix+ID for a
 * conversation's, and the "photo" file; no file removes the photo) and answers its address;
 * GET /photos/{key} serves it. POST /Greetings takes the JSON {"x-function", "FICS"} requests of
 * GreetingsManager: GetGreetings (the greetings, the applied one, the greeting and voicemail
 * switches and when they last changed), UploadGreeting, ApplyGreeting, DeleteGreetings,
 * RenameGreeting and GreetingSettings; GET /greetings/{user}/{id} serves a recording. Each
 * subscriber starts with the two standard greetings, ids 1 ("AA", the default) and 0. With
 * keepRecordIn, each subscriber's greetings and greeting and voicemail switches are kept in a file
 * from one run to the next.
 */
package ph.privivex.nce.stubs.account;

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
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountWebServiceStandIn {

    /** One greeting a subscriber has. */
    public static final class Greeting {
        public final int id;
        public String name;
        public final byte[] audio;

        Greeting(int id, String name, byte[] audio) {
            this.id = id;
            this.name = name;
            this.audio = audio;
        }
    }

    /** What the service holds for one subscriber. */
    public static final class Subscriber {
        public final Map<Integer, Greeting> greetings = new LinkedHashMap<Integer, Greeting>();
        public int applied = 1;
        public String greetingOn = "1";
        public String voicemailOn = "1";
        public long updated = System.currentTimeMillis();
        int nextId = 2;

        Subscriber() {
            greetings.put(1, new Greeting(1, "AA", null));
            greetings.put(0, new Greeting(0, "Voicemail", null));
        }
    }

    private final String host;
    private final int port;
    private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Subscriber> subscribers = new ConcurrentHashMap<String, Subscriber>();
    private HttpServer server;
    private File record;

    public AccountWebServiceStandIn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** At the host and port that SettingsProvider names. */
    public AccountWebServiceStandIn() {
        this(System.getProperty("nce.host", "127.0.0.1"), Integer.getInteger("nce.account.port", 8093));
    }

    /** The subscriber of a number; numbers match on their last ten digits, as the app sends them. */
    public synchronized Subscriber subscriber(String msisdn) {
        String digits = msisdn.replaceAll("[^0-9]", "");
        String key = digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
        Subscriber subscriber = subscribers.get(key);
        if (subscriber == null) {
            subscriber = new Subscriber();
            subscribers.put(key, subscriber);
        }
        return subscriber;
    }

    /**
     * Keeps each subscriber's greetings and greeting and voicemail switches in a file, as the
     * service's records outlive a run; what the file holds comes back now.
     */
    public synchronized AccountWebServiceStandIn keepRecordIn(File file) throws IOException, JSONException {
        record = file;
        if (!file.exists()) {
            return this;
        }
        JSONObject kept = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> keys = kept.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject held = kept.getJSONObject(key);
            Subscriber subscriber = new Subscriber();
            subscriber.greetings.clear();
            JSONArray greetings = held.getJSONArray("greetings");
            for (int i = 0; i < greetings.length(); i++) {
                JSONObject greeting = greetings.getJSONObject(i);
                byte[] audio = greeting.has("audio") ? Base64.getDecoder().decode(greeting.getString("audio")) : null;
                subscriber.greetings.put(greeting.getInt("id"), new Greeting(greeting.getInt("id"), greeting.getString("name"), audio));
            }
            subscriber.applied = held.getInt("applied");
            subscriber.greetingOn = held.getString("greeting");
            subscriber.voicemailOn = held.getString("voicemail");
            subscriber.updated = held.getLong("updated");
            subscriber.nextId = held.getInt("nextId");
            subscribers.put(key, subscriber);
        }
        return this;
    }

    private synchronized void writeRecord() throws JSONException {
        if (record == null) {
            return;
        }
        JSONObject kept = new JSONObject();
        for (Map.Entry<String, Subscriber> entry : subscribers.entrySet()) {
            Subscriber subscriber = entry.getValue();
            JSONArray greetings = new JSONArray();
            for (Greeting greeting : subscriber.greetings.values()) {
                JSONObject held = new JSONObject().put("id", greeting.id).put("name", greeting.name);
                if (greeting.audio != null) {
                    held.put("audio", Base64.getEncoder().encodeToString(greeting.audio));
                }
                greetings.put(held);
            }
            kept.put(entry.getKey(), new JSONObject().put("greetings", greetings).put("applied", subscriber.applied)
                    .put("greeting", subscriber.greetingOn).put("voicemail", subscriber.voicemailOn)
                    .put("updated", subscriber.updated).put("nextId", subscriber.nextId));
        }
        try {
            record.getParentFile().mkdirs();
            Files.write(record.toPath(), kept.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            System.err.println("AccountWebServiceStandIn: record not written " + e);
        }
    }

    public byte[] getPhoto(String key) {
        return photos.get(key);
    }

    private String base() {
        return "http://" + host + ":" + port;
    }

    // ---- photos

    private JSONObject uploadPhoto(byte[] body, String contentType) throws JSONException {
        Map<String, byte[]> parts = multipart(body, contentType);
        String key;
        if (parts.containsKey("Prefix")) {
            key = text(parts.get("Prefix")) + "-" + text(parts.get("ID"));
        } else if (parts.containsKey("Room")) {
            key = text(parts.get("Room"));
        } else {
            // the user's own photo is kept under the service's number for the user (NCEMsisdn, the
            // number chosen at sign-up), the one others know; Msisdn (the SIM's) only without it
            key = text(parts.containsKey("NCEMsisdn") ? parts.get("NCEMsisdn") : parts.get("Msisdn"));
        }
        byte[] photo = parts.get("photo");
        if (photo == null || photo.length == 0) {
            photos.remove(key);
            return new JSONObject().put("url", "");
        }
        photos.put(key, photo);
        return new JSONObject().put("url", base() + "/photos/" + key);
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8);
    }

    /** The named parts of a multipart/form-data body. */
    private static Map<String, byte[]> multipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new LinkedHashMap<String, byte[]>();
        int at = contentType != null ? contentType.indexOf("boundary=") : -1;
        if (at < 0) {
            return parts;
        }
        String boundary = contentType.substring(at + 9).replace("\"", "").trim();
        int semicolon = boundary.indexOf(';');
        if (semicolon >= 0) {
            boundary = boundary.substring(0, semicolon);
        }
        byte[] marker = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, marker, 0);
        while (start >= 0) {
            int headersStart = start + marker.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                break;
            }
            headersStart += 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, marker, headersStart);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                int valueStart = headersEnd + 4;
                int valueEnd = next - 2;
                byte[] value = new byte[Math.max(0, valueEnd - valueStart)];
                System.arraycopy(body, valueStart, value, 0, value.length);
                parts.put(name, value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- greetings

    private synchronized JSONObject greetings(String function, JSONObject fics) throws JSONException {
        String user = fics.optString("FROM_USER");
        Subscriber subscriber = subscriber(user);
        if ("UploadGreeting".equals(function)) {
            byte[] audio = Base64.getDecoder().decode(fics.optString("DATA"));
            Greeting greeting = new Greeting(subscriber.nextId++, fics.optString("NAME"), audio);
            subscriber.greetings.put(greeting.id, greeting);
            subscriber.updated = System.currentTimeMillis();
            writeRecord();
            return new JSONObject().put("id", greeting.id).put("url", url(user, greeting))
                    .put("updated", String.valueOf(subscriber.updated));
        }
        if ("ApplyGreeting".equals(function)) {
            Greeting greeting = find(subscriber, fics);
            if (greeting == null || greeting.id == 0) {
                return null;
            }
            subscriber.applied = greeting.id;
        } else if ("DeleteGreetings".equals(function)) {
            for (String id : fics.optString("ID").split(",")) {
                try {
                    int value = Integer.parseInt(id.trim());
                    if (value > 1) {
                        subscriber.greetings.remove(value);
                        if (subscriber.applied == value) {
                            subscriber.applied = 1;
                        }
                    }
                } catch (NumberFormatException e) {
                    // not an id
                }
            }
        } else if ("RenameGreeting".equals(function)) {
            Greeting greeting = find(subscriber, fics);
            if (greeting == null) {
                return null;
            }
            greeting.name = fics.optString("NAME");
        } else if ("GreetingSettings".equals(function)) {
            subscriber.greetingOn = fics.optString("GREETING", subscriber.greetingOn);
            subscriber.voicemailOn = fics.optString("VOICEMAIL", subscriber.voicemailOn);
        } else if (!"GetGreetings".equals(function)) {
            return null;
        }
        if (!"GetGreetings".equals(function)) {
            subscriber.updated = System.currentTimeMillis();
            writeRecord();
        }
        return list(user, subscriber);
    }

    private static Greeting find(Subscriber subscriber, JSONObject fics) {
        try {
            return subscriber.greetings.get(Integer.parseInt(fics.optString("ID").trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String url(String user, Greeting greeting) {
        return greeting.audio == null ? "" : base() + "/greetings/" + user + "/" + greeting.id;
    }

    private JSONObject list(String user, Subscriber subscriber) throws JSONException {
        JSONArray items = new JSONArray();
        String active = "AA";
        for (Greeting greeting : subscriber.greetings.values()) {
            items.put(new JSONObject().put("id", greeting.id).put("name", greeting.name).put("url", url(user, greeting)));
            if (greeting.id == subscriber.applied) {
                active = greeting.name;
            }
        }
        return new JSONObject().put("greetings", items).put("active", active)
                .put("activeId", String.valueOf(subscriber.applied))
                .put("greeting", subscriber.greetingOn).put("voicemail", subscriber.voicemailOn)
                .put("updated", String.valueOf(subscriber.updated));
    }

    // ---- transport

    public AccountWebServiceStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/UploadPhoto", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject body = uploadPhoto(read(exchange.getRequestBody()),
                            exchange.getRequestHeaders().getFirst("Content-Type"));
                    answer(exchange, body);
                } catch (JSONException e) {
                    send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/photos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                byte[] photo = photos.get(path.substring("/photos/".length()));
                if (photo == null) {
                    send(exchange, 404, "text/plain", "no photo".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/jpeg", photo);
                }
            }
        });
        server.createContext("/Greetings", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    JSONObject request = new JSONObject(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
                    JSONObject fics = request.optJSONObject("FICS");
                    JSONObject body = fics != null ? greetings(request.optString("x-function"), fics) : null;
                    if (body == null) {
                        send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                    } else {
                        answer(exchange, body);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.createContext("/greetings/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String[] path = exchange.getRequestURI().getPath().split("/");
                Greeting greeting = null;
                if (path.length == 4) {
                    try {
                        greeting = subscriber(path[2]).greetings.get(Integer.parseInt(path[3]));
                    } catch (NumberFormatException e) {
                        greeting = null;
                    }
                }
                if (greeting == null || greeting.audio == null) {
                    send(exchange, 404, "text/plain", "no greeting".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "audio/mp4", greeting.audio);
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

    private static void answer(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject answer = new JSONObject().put("FICS", new JSONObject().put("BODY1", body));
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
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

    /** Names of the subscriber's greetings, in the order they are listed. */
    public List<String> greetingNames(String msisdn) {
        List<String> names = new ArrayList<String>();
        for (Greeting greeting : subscriber(msisdn).greetings.values()) {
            names.add(greeting.name);
        }
        return names;
    }
}
