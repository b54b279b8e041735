/*
 * Stand-in for the image search web service, run in-process on loopback by the tests and the
 * start. It holds images, each with the words that describe it, and answers
 * GET /imagesearch/search?q=words with the JSON array [{"url", "code"}] of the images having every
 * word given (case-insensitive; no words, no images); GET /imagesearch/image/{code} serves an
 * image. The port is SettingsProvider's IMAGE_SEARCH_WS_PORT.
 */
package ph.privivex.nce.stubs.imagesearch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ImageSearchStandIn {

    private static final class Image {
        final String code;
        final List<String> words;
        final byte[] content;

        Image(String code, List<String> words, byte[] content) {
            this.code = code;
            this.words = words;
            this.content = content;
        }
    }

    private final Map<String, Image> images = new LinkedHashMap<String, Image>();
    private final String host;
    private final int port;
    private HttpServer server;

    public ImageSearchStandIn(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Holds an image described by the words (separated by blanks); returns its code. */
    public synchronized String add(String words, byte[] content) {
        String code = "img" + (images.size() + 1);
        List<String> list = new ArrayList<String>();
        for (String word : words.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.length() > 0) {
                list.add(word);
            }
        }
        images.put(code, new Image(code, list, content));
        return code;
    }

    public String imageUrl(String code) {
        return "http://" + host + ":" + port + "/imagesearch/image/" + code;
    }

    synchronized List<String> search(String query) {
        List<String> found = new ArrayList<String>();
        List<String> wanted = new ArrayList<String>();
        for (String word : query.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (word.length() > 0) {
                wanted.add(word);
            }
        }
        if (wanted.isEmpty()) {
            return found;
        }
        for (Image image : images.values()) {
            if (image.words.containsAll(wanted)) {
                found.add(image.code);
            }
        }
        return found;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/imagesearch/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String query = "";
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null) {
                    for (String pair : raw.split("&")) {
                        if (pair.startsWith("q=")) {
                            query = URLDecoder.decode(pair.substring(2), "UTF-8");
                        }
                    }
                }
                StringBuilder json = new StringBuilder("[");
                for (String code : search(query)) {
                    if (json.length() > 1) {
                        json.append(',');
                    }
                    json.append("{\"url\":\"").append(imageUrl(code)).append("\",\"code\":\"").append(code).append("\"}");
                }
                json.append(']');
                send(exchange, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/imagesearch/image/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                Image image;
                synchronized (ImageSearchStandIn.this) {
                    image = images.get(path.substring(path.lastIndexOf('/') + 1));
                }
                if (image == null) {
                    send(exchange, 404, "text/plain", "no such image".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", image.content);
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

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
