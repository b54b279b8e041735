/*
 * Stand-in support (SIP server and test user agent): a plain-text SIP message, parsed from and
 * written to a UDP datagram. Header order is kept; names compare case-insensitively.
 */
package ph.privivex.nce.stubs.sip;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class SipText {
    public String method;      // request method, null for a response
    public String requestUri;  // request only
    public int status;         // response only
    public String reason;      // response only
    public final List<String[]> headers = new ArrayList<String[]>();
    public String body = "";

    private static final String[][] COMPACT = {{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"},
            {"m", "Contact"}, {"l", "Content-Length"}, {"c", "Content-Type"}, {"o", "Event"}, {"k", "Supported"}};

    public boolean isRequest() {
        return method != null;
    }

    public static SipText parse(byte[] data, int length) {
        String text = new String(data, 0, length, StandardCharsets.UTF_8);
        int split = text.indexOf("\r\n\r\n");
        String head = split >= 0 ? text.substring(0, split) : text;
        String body = split >= 0 ? text.substring(split + 4) : "";
        String[] lines = head.split("\r\n");
        SipText message = new SipText();
        String first = lines[0];
        if (first.startsWith("SIP/2.0 ")) {
            String[] parts = first.split(" ", 3);
            message.status = Integer.parseInt(parts[1]);
            message.reason = parts.length > 2 ? parts[2] : "";
        } else {
            String[] parts = first.split(" ");
            if (parts.length < 3) {
                return null;
            }
            message.method = parts[0];
            message.requestUri = parts[1];
        }
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && !message.headers.isEmpty()) {
                String[] last = message.headers.get(message.headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim();
            for (String[] compact : COMPACT) {
                if (compact[0].equalsIgnoreCase(name)) {
                    name = compact[1];
                }
            }
            String value = line.substring(colon + 1).trim();
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("Route") || name.equalsIgnoreCase("Record-Route")) {
                for (String part : splitComma(value)) {
                    message.headers.add(new String[]{name, part.trim()});
                }
            } else {
                message.headers.add(new String[]{name, value});
            }
        }
        String contentLength = message.header("Content-Length");
        if (contentLength != null) {
            int n = Integer.parseInt(contentLength.trim());
            byte[] bodyBytes = body.getBytes(StandardCharsets.UTF_8);
            if (n < bodyBytes.length) {
                body = new String(bodyBytes, 0, n, StandardCharsets.UTF_8);
            }
        }
        message.body = body;
        return message;
    }

    private static List<String> splitComma(String value) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '<') {
                depth++;
            } else if (!quoted && c == '>') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }

    public String header(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public List<String> headers(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values;
    }

    public void set(String name, String value) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                header[1] = value;
                return;
            }
        }
        headers.add(new String[]{name, value});
    }

    public void remove(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    /** Removes the first header of that name; returns its value. */
    public String removeFirst(String name) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                return headers.remove(i)[1];
            }
        }
        return null;
    }

    /** Adds a header before the first header of the same name (or at the top). */
    public void addFirst(String name, String value) {
        for (int i = 0; i < headers.size(); i++) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.add(i, new String[]{name, value});
                return;
            }
        }
        headers.add(0, new String[]{name, value});
    }

    public void add(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public String cseqMethod() {
        String cseq = header("CSeq");
        return cseq != null ? cseq.trim().split("\\s+")[1] : null;
    }

    public long cseqNumber() {
        String cseq = header("CSeq");
        return cseq != null ? Long.parseLong(cseq.trim().split("\\s+")[0]) : 0;
    }

    public byte[] toBytes() {
        StringBuilder out = new StringBuilder();
        if (isRequest()) {
            out.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        } else {
            out.append("SIP/2.0 ").append(status).append(' ').append(reason).append("\r\n");
        }
        byte[] bodyBytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase("Content-Length")) {
                continue;
            }
            out.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        out.append("Content-Length: ").append(bodyBytes.length).append("\r\n\r\n");
        byte[] head = out.toString().getBytes(StandardCharsets.UTF_8);
        byte[] all = new byte[head.length + bodyBytes.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(bodyBytes, 0, all, head.length, bodyBytes.length);
        return all;
    }

    /** A response to this request, echoing Via, From, To, Call-ID and CSeq. */
    public SipText response(int code, String reasonPhrase) {
        SipText response = new SipText();
        response.status = code;
        response.reason = reasonPhrase;
        for (String[] header : headers) {
            String name = header[0];
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("From") || name.equalsIgnoreCase("To")
                    || name.equalsIgnoreCase("Call-ID") || name.equalsIgnoreCase("CSeq")
                    || (code > 100 && code < 300 && name.equalsIgnoreCase("Record-Route"))) {
                response.add(name, header[1]);
            }
        }
        return response;
    }

    // ---- address helpers

    /** "sip:user@host:port;params" out of a name-addr or addr-spec header value. */
    public static String uriOf(String value) {
        if (value == null) {
            return null;
        }
        int lt = value.indexOf('<');
        if (lt >= 0) {
            int gt = value.indexOf('>', lt);
            return value.substring(lt + 1, gt);
        }
        int semicolon = value.indexOf(';');
        return semicolon >= 0 ? value.substring(0, semicolon).trim() : value.trim();
    }

    public static String userOf(String uri) {
        if (uri == null) {
            return null;
        }
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri.startsWith("sips:") ? uri.substring(5) : uri;
        int at = rest.indexOf('@');
        return at >= 0 ? rest.substring(0, at) : null;
    }

    public static String hostOf(String uri) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri.startsWith("sips:") ? uri.substring(5) : uri;
        int at = rest.indexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int end = rest.length();
        for (char c : new char[]{';', '?', '>'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        rest = rest.substring(0, end);
        int colon = rest.lastIndexOf(':');
        return colon >= 0 ? rest.substring(0, colon) : rest;
    }

    public static int portOf(String uri, int defaultPort) {
        String rest = uri.startsWith("sip:") ? uri.substring(4) : uri.startsWith("sips:") ? uri.substring(5) : uri;
        int at = rest.indexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int end = rest.length();
        for (char c : new char[]{';', '?', '>'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        rest = rest.substring(0, end);
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            try {
                return Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                return defaultPort;
            }
        }
        return defaultPort;
    }

    public static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        for (String part : value.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith(name.toLowerCase() + "=")) {
                String v = p.substring(name.length() + 1);
                int gt = v.indexOf('>');
                return gt >= 0 ? v.substring(0, gt) : v;
            }
        }
        return null;
    }

    public static String tagOf(String value) {
        String tail = value;
        int gt = value.indexOf('>');
        if (gt >= 0) {
            tail = value.substring(gt + 1);
        }
        return param(tail, "tag");
    }

    /** The function named in the X-Function header, without its parameters. */
    public String function() {
        String value = header("X-Function");
        if (value == null) {
            return null;
        }
        int semicolon = value.indexOf(';');
        return (semicolon >= 0 ? value.substring(0, semicolon) : value).trim();
    }
}
