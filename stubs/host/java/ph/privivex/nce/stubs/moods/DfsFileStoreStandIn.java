/*
 * Stand-in for the Moods file store (DFS), run in-process on loopback by the tests and the start
 * at SettingsProvider's DFS_URL. One server is both the master and the volume:
 * POST /dir/assign?count=n reserves a file id ({"count", "fid", "url", "publicUrl"}), a multipart
 * POST /{fid} stores the "file" part under that id ({"name", "size"}), and GET /{fid} gives it back.
 * Only assigned ids are stored; everything is kept in memory, and can be kept in a folder from one
 * run to the next (keepRecordIn). A store that takes no file (refuse) answers 503 to everything.
 */
package ph.privivex.nce.stubs.moods;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DfsFileStoreStandIn {

    static final class StoredFile {
        final String name;
        final String type;
        final byte[] content;

        StoredFile(String name, String type, byte[] content) {
            this.name = name;
            this.type = type;
            this.content = content;
        }
    }

    private final String host;
    private final int port;
    private HttpServer server;
    private final Set<String> assigned = new HashSet<String>();
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    private int nextKey = 0x1000;
    /** The folder that keeps the files from one run to the next (keepRecordIn), or null. */
    private File record;
    /** The store takes no file (refuse): every request is answered 503. */
    private boolean refusing;

    /** The folder's index: the ids handed out, and each stored file's name and type. */
    static final class Index {
        int nextKey;
        Set<String> assigned;
        Map<String, String[]> files;
    }

    /** At the host and port SettingsProvider gives the app (system properties nce.host, nce.dfs.port). */
    public DfsFileStoreStandIn() {
        this(System.getProperty("nce.host", "127.0.0.1"), Integer.getInteger("nce.dfs.port", 8091));
    }

    public DfsFileStoreStandIn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Keeps the ids handed out and the files stored in a folder (each file's bytes in a file of
     * its own, named by its id, and index.json), as a file store outlives a run; what the folder
     * holds now comes back.
     */
    public synchronized DfsFileStoreStandIn keepRecordIn(File folder) throws IOException {
        record = folder;
        File index = new File(folder, "index.json");
        if (index.exists()) {
            Index kept = new Gson().fromJson(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), Index.class);
            nextKey = kept.nextKey;
            assigned.addAll(kept.assigned);
            for (Map.Entry<String, String[]> file : kept.files.entrySet()) {
                byte[] content = Files.readAllBytes(new File(folder, URLEncoder.encode(file.getKey(), "UTF-8")).toPath());
                files.put(file.getKey(), new StoredFile(file.getValue()[0], file.getValue()[1], content));
            }
        }
        return this;
    }

    /** Writes the index and, when fid names one, that file's bytes. */
    private synchronized void writeRecord(String fid) {
        if (record == null) {
            return;
        }
        Index kept = new Index();
        kept.nextKey = nextKey;
        kept.assigned = assigned;
        kept.files = new HashMap<String, String[]>();
        for (Map.Entry<String, StoredFile> file : files.entrySet()) {
            kept.files.put(file.getKey(), new String[]{file.getValue().name, file.getValue().type});
        }
        try {
            record.mkdirs();
            if (fid != null) {
                Files.write(new File(record, URLEncoder.encode(fid, "UTF-8")).toPath(), files.get(fid).content);
            }
            Files.write(new File(record, "index.json").toPath(), new Gson().toJson(kept).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * From now on the store takes no file, as one that is full or down: every request is answered
     * 503. The answer is given holding this stand-in, so a test that holds it holds the answer.
     */
    public synchronized void refuse() {
        refusing = true;
    }

    public synchronized int fileCount() {
        return files.size();
    }

    /** A file that another phone uploaded; returns its id. */
    public synchronized String put(String name, String type, byte[] content) {
        String fid = "1," + Integer.toHexString(nextKey++);
        assigned.add(fid);
        files.put(fid, new StoredFile(name, type, content));
        writeRecord(fid);
        return fid;
    }

    /** A further file that another phone uploaded under an id of its assignment (a video's original under fid + "_1"). */
    public synchronized void put(String fid, String name, String type, byte[] content) {
        files.put(fid, new StoredFile(name, type, content));
        writeRecord(fid);
    }

    /** The stored bytes of fid, or null. */
    public synchronized byte[] file(String fid) {
        StoredFile file = files.get(fid);
        return file == null ? null : file.content;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", "error".getBytes(StandardCharsets.UTF_8));
                }
            }
        });
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
        String method = exchange.getRequestMethod();
        synchronized (this) {
            if (refusing) {
                send(exchange, 503, "application/json", "{\"error\":\"no free volumes\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
        }
        if (path.equals("/dir/assign")) {
            int count = 1;
            String query = exchange.getRequestURI().getQuery();
            if (query != null && query.startsWith("count=")) {
                count = Math.max(1, Integer.parseInt(query.substring("count=".length())));
            }
            String fid;
            synchronized (this) {
                fid = "1," + Integer.toHexString(nextKey);
                nextKey += count;
                assigned.add(fid);
                writeRecord(null);
            }
            String address = host + ":" + port;
            String json = "{\"count\":" + count + ",\"fid\":\"" + fid + "\",\"url\":\"" + address
                    + "\",\"publicUrl\":\"" + address + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fid = path.substring(1);
        if (method.equals("POST")) {
            String base = fid.endsWith("_1") ? fid.substring(0, fid.length() - 2) : fid;
            synchronized (this) {
                if (!assigned.contains(base)) {
                    send(exchange, 404, "application/json", "{\"error\":\"fid not assigned\"}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            StoredFile file = filePart(exchange);
            if (file == null) {
                send(exchange, 400, "application/json", "{\"error\":\"no file\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            synchronized (this) {
                files.put(fid, file);
                writeRecord(fid);
            }
            String json = "{\"name\":\"" + file.name.replace("\"", "") + "\",\"size\":" + file.content.length + "}";
            send(exchange, 201, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        StoredFile file;
        synchronized (this) {
            file = files.get(fid);
        }
        if (file == null) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, file.type, file.content);
        }
    }

    /** The "file" part of a multipart/form-data request. */
    private static StoredFile filePart(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        byte[] body = read(exchange.getRequestBody());
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            int next = indexOf(body, delimiter, headersStart);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            if (headers.contains("name=\"file\"")) {
                String name = "file";
                int filename = headers.indexOf("filename=\"");
                if (filename >= 0) {
                    name = headers.substring(filename + 10, headers.indexOf('"', filename + 10));
                }
                String type = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type = line.substring("content-type:".length()).trim();
                    }
                }
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
                return new StoredFile(name, type, content);
            }
            start = next;
        }
        return null;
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

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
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
