/*
 * Stand-in for a second subscriber's phone, for the tests: a small SIP user agent over UDP that
 * registers with the SIP server stand-in, calls, answers or declines calls, hangs up, sends
 * MESSAGE and room requests, and sends and counts RTP (G.726-32, payload type 2) once a call is
 * up. What it receives is queued for the test to wait on.
 */
package ph.privivex.nce.stubs.sip;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A test SIP user agent: a daemon thread reads UDP datagrams on one socket, answers incoming
 * requests according to the current AnswerMode, acknowledges final answers to its own INVITE, and
 * queues requests and responses for the await methods, which take from those queues and drop
 * entries for other methods. Call state (Call-ID, tags, targets, route set) lives in shared
 * volatile fields that each call() or new incoming INVITE overwrites, so only one call is tracked
 * at a time. RTP uses a second socket and thread, started once a call is confirmed and ended by
 * stopRtp.
 */
public final class SipTestUserAgent {
    /** What to do with an incoming INVITE. */
    public enum AnswerMode { RING, ANSWER, DECLINE, BUSY }

    private final String user;
    private final String domain;
    private final InetSocketAddress server;
    private final DatagramSocket socket;
    private final String localHost;
    private final Random random = new Random();
    private final BlockingQueue<SipText> requests = new LinkedBlockingQueue<SipText>();
    private final BlockingQueue<SipText> responses = new LinkedBlockingQueue<SipText>();
    private final List<String> messages = new ArrayList<String>();
    private volatile boolean running = true;
    private volatile AnswerMode answerMode = AnswerMode.RING;
    private long cseq = 1;

    // the current call
    private volatile SipText inviteReceived;
    private volatile String callId;
    private volatile String localTag;
    private volatile String remoteTag;
    private volatile String remoteUri;
    private volatile String remoteTarget;
    private volatile List<String> routeSet = new ArrayList<String>();
    private volatile boolean caller;
    private volatile InetSocketAddress remoteRtp;
    private volatile DatagramSocket rtpSocket;
    private final AtomicLong rtpSent = new AtomicLong();
    private final AtomicLong rtpReceived = new AtomicLong();
    private volatile Thread rtpThread;

    public SipTestUserAgent(String user, String domain, String serverHost, int serverPort) throws SocketException {
        this.user = user;
        this.domain = domain;
        this.server = new InetSocketAddress(serverHost, serverPort);
        this.localHost = serverHost;
        this.socket = new DatagramSocket(new InetSocketAddress(serverHost, 0));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "SipTestUserAgent-" + user);
        thread.setDaemon(true);
        thread.start();
    }

    public void setAnswerMode(AnswerMode mode) {
        this.answerMode = mode;
    }

    public long getRtpSent() {
        return rtpSent.get();
    }

    public long getRtpReceived() {
        return rtpReceived.get();
    }

    public synchronized List<String> getMessages() {
        return new ArrayList<String>(messages);
    }

    public void close() {
        running = false;
        stopRtp();
        socket.close();
    }

    private String contact() {
        return "<sip:" + user + "@" + localHost + ":" + socket.getLocalPort() + ">";
    }

    private String newTag() {
        return Integer.toHexString(random.nextInt() & 0x7fffffff);
    }

    private String via() {
        return "SIP/2.0/UDP " + localHost + ":" + socket.getLocalPort() + ";branch=z9hG4bK" + newTag() + ";rport";
    }

    private void send(SipText message, InetSocketAddress to) throws IOException {
        byte[] data = message.toBytes();
        socket.send(new DatagramPacket(data, data.length, to));
    }

    private SipText request(String method, String uri, String to, String from, String id, long number) {
        SipText request = new SipText();
        request.method = method;
        request.requestUri = uri;
        request.add("Via", via());
        request.add("Max-Forwards", "70");
        request.add("From", from);
        request.add("To", to);
        request.add("Call-ID", id);
        request.add("CSeq", number + " " + method);
        request.add("Contact", contact());
        return request;
    }

    // ---- requests the test makes

    /** REGISTER, then waits for the answer; returns its status code (0 without answer). */
    public int register(int expires) throws IOException, InterruptedException {
        String aor = "sip:" + user + "@" + domain;
        SipText register = request("REGISTER", "sip:" + domain, "<" + aor + ">", "<" + aor + ">;tag=" + newTag(),
                newTag() + "@" + localHost, cseq++);
        register.add("Expires", String.valueOf(expires));
        // The REGISTER is sent once, with no retransmission and no digest answer to a 401 or 407
        // challenge, unlike an RFC 3261 client, so a challenging server's status is what this
        // returns.
        send(register, server);
        SipText answer = awaitResponse("REGISTER", 5000);
        return answer != null ? answer.status : 0;
    }

    /** INVITE to number; returns at once (use awaitResponse / awaitFinal). */
    public void call(String number) throws IOException {
        caller = true;
        callId = newTag() + "@" + localHost;
        localTag = newTag();
        remoteTag = null;
        remoteUri = "sip:" + number + "@" + domain;
        remoteTarget = null;
        openRtp();
        SipText invite = request("INVITE", remoteUri, "<" + remoteUri + ">",
                "<sip:" + user + "@" + domain + ">;tag=" + localTag, callId, cseq++);
        invite.add("Content-Type", "application/sdp");
        invite.body = sdp();
        // The INVITE is sent once and, unlike an RFC 3261 client over UDP, is not retransmitted on
        // a timer, so a lost datagram leaves awaitFinal returning 0.
        send(invite, server);
    }

    /** Waits for the final answer to the INVITE; acknowledges it. Returns the status (0 none). */
    public int awaitFinal(long timeoutMs) throws InterruptedException, IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            SipText response = awaitResponse("INVITE", end - System.currentTimeMillis());
            if (response == null) {
                return 0;
            }
            if (response.status >= 200) {
                return response.status;
            }
        }
        return 0;
    }

    /** Waits for a provisional or final answer with this status to the INVITE. */
    public boolean awaitInviteStatus(int status, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            SipText response = awaitResponse("INVITE", end - System.currentTimeMillis());
            if (response == null) {
                return false;
            }
            if (response.status == status) {
                return true;
            }
        }
        return false;
    }

    public void hangUp() throws IOException {
        if (callId == null || remoteTarget == null) {
            return;
        }
        stopRtp();
        SipText bye = inDialog("BYE");
        send(bye, routeTarget());
    }

    public void sendMessage(String number, String text) throws IOException {
        String uri = "sip:" + number + "@" + domain;
        SipText message = request("MESSAGE", uri, "<" + uri + ">", "<sip:" + user + "@" + domain + ">;tag=" + newTag(),
                newTag() + "@" + localHost, cseq++);
        message.remove("Contact");
        message.add("X-Function", "SMS;id=" + newTag());
        message.add("Content-Type", "text/plain");
        message.body = text;
        send(message, server);
    }

    /**
     * Sends the server a room request as the app's NCESpeedChatServiceImpl does: a MESSAGE naming
     * ROOM in its X-Function header, its body {"method": method, "room": room} ("create" with the
     * members and participants picked, joined by '_', and this user as owner; "update" or
     * "settings" with the room's groupId and what changes). Returns the server's answer, the room
     * as kept, or null without one within 5 seconds.
     */
    public JSONObject room(String method, JSONObject room) throws IOException, InterruptedException {
        String uri = "sip:" + domain;
        String id = newTag() + "@" + localHost;
        SipText message = request("MESSAGE", uri, "<" + uri + ">", "<sip:" + user + "@" + domain + ">;tag=" + newTag(),
                id, cseq++);
        message.add("X-Function", "ROOM");
        message.add("Content-Type", "text/plain");
        message.body = "{\"method\":" + JSONObject.quote(method) + ",\"room\":" + room + "}";
        send(message, server);
        long end = System.currentTimeMillis() + 5000;
        SipText answer;
        do {
            answer = awaitResponse("MESSAGE", end - System.currentTimeMillis());
        } while (answer != null && !id.equals(answer.header("Call-ID")));
        try {
            return answer != null ? new JSONObject(answer.body) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * PUBLISHes this user's presence (open or closed) and, when given, its mood message and
     * photo, in the form the app publishes in; returns the answer's status (0 without answer).
     */
    public int publish(boolean online, String message, String photo) throws IOException, InterruptedException {
        String aor = "sip:" + user + "@" + domain;
        SipText publish = request("PUBLISH", aor, "<" + aor + ">", "<" + aor + ">;tag=" + newTag(),
                newTag() + "@" + localHost, cseq++);
        publish.add("Event", "presence");
        publish.add("Expires", "3600");
        publish.add("Content-Type", "text/plain");
        publish.body = "STATUS=" + (online ? "open" : "closed") + "\n"
                + (message != null ? "MSG=" + message + "\n" : "")
                + (photo != null ? "PHOTO=" + photo + "\n" : "");
        send(publish, server);
        SipText answer = awaitResponse("PUBLISH", 5000);
        return answer != null ? answer.status : 0;
    }

    /** Answers the INVITE that is ringing here (200 with SDP). */
    public void answer() throws IOException {
        SipText invite = inviteReceived;
        if (invite == null) {
            return;
        }
        applyRemoteSdp(invite.body);
        openRtp();
        SipText ok = invite.response(200, "OK");
        ok.set("To", invite.header("To") + ";tag=" + localTag);
        ok.add("Contact", contact());
        ok.add("Content-Type", "application/sdp");
        ok.body = sdp();
        send(ok, viaTarget(invite));
    }

    public void decline(int status, String reason) throws IOException {
        SipText invite = inviteReceived;
        if (invite == null) {
            return;
        }
        SipText answer = invite.response(status, reason);
        answer.set("To", invite.header("To") + ";tag=" + localTag);
        send(answer, viaTarget(invite));
        inviteReceived = null;
    }

    // ---- waiting

    public SipText awaitRequest(String method, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long wait = end - System.currentTimeMillis();
            if (wait <= 0) {
                return null;
            }
            SipText request = requests.poll(wait, TimeUnit.MILLISECONDS);
            if (request == null) {
                return null;
            }
            if (method.equals(request.method)) {
                return request;
            }
        }
    }

    public SipText awaitResponse(String method, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            long wait = end - System.currentTimeMillis();
            if (wait <= 0) {
                return null;
            }
            SipText response = responses.poll(wait, TimeUnit.MILLISECONDS);
            if (response == null) {
                return null;
            }
            if (method.equals(response.cseqMethod())) {
                return response;
            }
        }
    }

    /** Waits until RTP has gone both ways at least count packets. */
    public boolean awaitRtp(long count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (rtpSent.get() >= count && rtpReceived.get() >= count) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    // ---- receiving

    private void loop() {
        byte[] buffer = new byte[65535];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                SipText message = SipText.parse(buffer, packet.getLength());
                if (message == null) {
                    continue;
                }
                InetSocketAddress source = new InetSocketAddress(packet.getAddress(), packet.getPort());
                if (message.isRequest()) {
                    onRequest(message, source);
                } else {
                    onResponse(message);
                }
            } catch (IOException e) {
                if (!running) {
                    return;
                }
            } catch (RuntimeException e) {
                // a malformed packet
            }
        }
    }

    private void onRequest(SipText request, InetSocketAddress source) throws IOException {
        String method = request.method;
        if ("INVITE".equals(method)) {
            if (SipText.tagOf(request.header("To")) != null) {
                // re-INVITE (hold/resume)
                SipText ok = request.response(200, "OK");
                ok.add("Contact", contact());
                ok.add("Content-Type", "application/sdp");
                ok.body = sdp();
                send(ok, viaTarget(request));
                requests.add(request);
                return;
            }
            caller = false;
            inviteReceived = request;
            callId = request.header("Call-ID");
            localTag = newTag();
            remoteTag = SipText.tagOf(request.header("From"));
            remoteUri = SipText.uriOf(request.header("From"));
            remoteTarget = SipText.uriOf(request.header("Contact"));
            routeSet = new ArrayList<String>(request.headers("Record-Route"));
            SipText trying = request.response(100, "Trying");
            send(trying, viaTarget(request));
            requests.add(request);
            switch (answerMode) {
                case ANSWER:
                    answer();
                    break;
                case DECLINE:
                    decline(603, "Decline");
                    break;
                case BUSY:
                    decline(486, "Busy Here");
                    break;
                default:
                    SipText ringing = request.response(180, "Ringing");
                    ringing.set("To", request.header("To") + ";tag=" + localTag);
                    ringing.add("Contact", contact());
                    send(ringing, viaTarget(request));
            }
            return;
        }
        if ("ACK".equals(method)) {
            requests.add(request);
            if (inviteReceived != null && remoteRtp != null) {
                startRtp();
            }
            return;
        }
        // BYE gets 200 whether or not it matches the current call, where an RFC 3261 UA answers
        // 481 for an unknown dialog.
        if ("BYE".equals(method)) {
            stopRtp();
            send(request.response(200, "OK"), viaTarget(request));
            requests.add(request);
            return;
        }
        // CANCEL gets 200 even when no INVITE is ringing, where an RFC 3261 UA answers 481 when no
        // transaction matches.
        if ("CANCEL".equals(method)) {
            send(request.response(200, "OK"), viaTarget(request));
            SipText invite = inviteReceived;
            if (invite != null) {
                SipText terminated = invite.response(487, "Request Terminated");
                terminated.set("To", invite.header("To") + ";tag=" + localTag);
                send(terminated, viaTarget(invite));
                inviteReceived = null;
            }
            requests.add(request);
            return;
        }
        if ("MESSAGE".equals(method)) {
            synchronized (this) {
                messages.add(request.body);
            }
        }
        // Any other method, including unknown ones, gets 200 here, where an RFC 3261 UA answers
        // 405 or 501 for methods it does not support.
        send(request.response(200, "OK"), viaTarget(request));
        requests.add(request);
    }

    private void onResponse(SipText response) throws IOException {
        if ("INVITE".equals(response.cseqMethod()) && callId != null && callId.equals(response.header("Call-ID"))) {
            if (response.status >= 200) {
                remoteTag = SipText.tagOf(response.header("To"));
                if (response.status < 300) {
                    remoteTarget = SipText.uriOf(response.header("Contact"));
                    List<String> recordRoutes = response.headers("Record-Route");
                    List<String> routes = new ArrayList<String>();
                    for (int i = recordRoutes.size() - 1; i >= 0; i--) {
                        routes.add(recordRoutes.get(i));
                    }
                    routeSet = routes;
                    SipText ack = inDialog("ACK");
                    ack.set("CSeq", response.cseqNumber() + " ACK");
                    send(ack, routeTarget());
                    applyRemoteSdp(response.body);
                    startRtp();
                } else {
                    // ACK for a failure: same branch as the INVITE, hop by hop
                    SipText ack = new SipText();
                    ack.method = "ACK";
                    ack.requestUri = remoteUri;
                    ack.add("Via", response.header("Via"));
                    ack.add("Max-Forwards", "70");
                    ack.add("From", response.header("From"));
                    ack.add("To", response.header("To"));
                    ack.add("Call-ID", response.header("Call-ID"));
                    ack.add("CSeq", response.cseqNumber() + " ACK");
                    send(ack, server);
                    stopRtp();
                }
            }
        }
        responses.add(response);
    }

    private SipText inDialog(String method) {
        String target = remoteTarget != null ? remoteTarget : remoteUri;
        String from;
        String to;
        if (caller) {
            from = "<sip:" + user + "@" + domain + ">;tag=" + localTag;
            to = "<" + remoteUri + ">" + (remoteTag != null ? ";tag=" + remoteTag : "");
        } else {
            from = "<sip:" + user + "@" + domain + ">;tag=" + localTag;
            to = "<" + remoteUri + ">;tag=" + remoteTag;
        }
        SipText request = request(method, target, to, from, callId, "ACK".equals(method) ? 1 : cseq++);
        for (String route : routeSet) {
            request.add("Route", route);
        }
        return request;
    }

    private InetSocketAddress routeTarget() {
        if (!routeSet.isEmpty()) {
            String uri = SipText.uriOf(routeSet.get(0));
            return new InetSocketAddress(SipText.hostOf(uri), SipText.portOf(uri, 5060));
        }
        String target = remoteTarget != null ? remoteTarget : remoteUri;
        return new InetSocketAddress(SipText.hostOf(target), SipText.portOf(target, 5060));
    }

    private static InetSocketAddress viaTarget(SipText request) {
        String via = request.header("Via");
        String sentBy = via.substring(via.indexOf(' ') + 1).trim();
        int semicolon = sentBy.indexOf(';');
        String hostPort = semicolon >= 0 ? sentBy.substring(0, semicolon) : sentBy;
        int colon = hostPort.lastIndexOf(':');
        String host = SipText.param(via, "received") != null ? SipText.param(via, "received")
                : colon >= 0 ? hostPort.substring(0, colon) : hostPort;
        int port = colon >= 0 ? Integer.parseInt(hostPort.substring(colon + 1)) : 5060;
        String rport = SipText.param(via, "rport");
        if (rport != null && rport.length() > 0) {
            port = Integer.parseInt(rport);
        }
        return new InetSocketAddress(host, port);
    }

    // ---- media

    private synchronized void openRtp() throws SocketException {
        if (rtpSocket == null || rtpSocket.isClosed()) {
            rtpSocket = new DatagramSocket(new InetSocketAddress(localHost, 0));
        }
    }

    private String sdp() {
        int port = rtpSocket != null ? rtpSocket.getLocalPort() : 0;
        return "v=0\r\no=" + user + " 1 1 IN IP4 " + localHost + "\r\ns=-\r\nc=IN IP4 " + localHost
                + "\r\nt=0 0\r\nm=audio " + port + " RTP/AVP 2 101\r\na=rtpmap:2 G726-32/8000\r\n"
                + "a=rtpmap:101 telephone-event/8000\r\na=sendrecv\r\n";
    }

    private void applyRemoteSdp(String sdp) {
        if (sdp == null) {
            return;
        }
        String host = null;
        int port = 0;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("c=IN IP4 ")) {
                host = line.substring(9).trim();
            } else if (line.startsWith("m=audio ")) {
                port = Integer.parseInt(line.substring(8).split(" ")[0]);
            }
        }
        if (host != null && port > 0) {
            remoteRtp = new InetSocketAddress(host, port);
        }
    }

    private synchronized void startRtp() {
        if (rtpThread != null || rtpSocket == null || remoteRtp == null) {
            return;
        }
        final DatagramSocket media = rtpSocket;
        final InetSocketAddress target = remoteRtp;
        rtpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[2048];
                // Each 20 ms frame carries 80 zero bytes rather than coded speech; 80 bytes is the
                // size of a real G.726-32 frame (160 samples at 4 bits each).
                byte[] payload = new byte[80];
                int sequence = 0;
                long timestamp = 0;
                long next = System.currentTimeMillis();
                try {
                    media.setSoTimeout(5);
                } catch (SocketException e) {
                    return;
                }
                while (running && !media.isClosed() && rtpThread == Thread.currentThread()) {
                    byte[] packet = new byte[12 + payload.length];
                    packet[0] = (byte) 0x80;
                    packet[1] = 2;
                    packet[2] = (byte) (sequence >> 8);
                    packet[3] = (byte) sequence;
                    packet[4] = (byte) (timestamp >> 24);
                    packet[5] = (byte) (timestamp >> 16);
                    packet[6] = (byte) (timestamp >> 8);
                    packet[7] = (byte) timestamp;
                    // The SSRC is fixed at 0x42 for every instance, while RTP (RFC 3550) has each
                    // source pick its SSRC at random.
                    packet[11] = 0x42;
                    System.arraycopy(payload, 0, packet, 12, payload.length);
                    try {
                        media.send(new DatagramPacket(packet, packet.length, target));
                        rtpSent.incrementAndGet();
                    } catch (IOException e) {
                        break;
                    }
                    sequence = (sequence + 1) & 0xFFFF;
                    timestamp += 160;
                    next += 20;
                    while (System.currentTimeMillis() < next) {
                        try {
                            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                            media.receive(in);
                            // Any datagram of at least 12 bytes with RTP version 2 is counted,
                            // whatever its payload type or SSRC, so the counter does not show that
                            // the stream came from the remote party.
                            if (in.getLength() >= 12 && (buffer[0] & 0xC0) == 0x80) {
                                rtpReceived.incrementAndGet();
                            }
                        } catch (SocketTimeoutException e) {
                            // next frame
                        } catch (IOException e) {
                            return;
                        }
                    }
                }
            }
        }, "SipTestUserAgentRtp-" + user);
        rtpThread.setDaemon(true);
        rtpThread.start();
    }

    private synchronized void stopRtp() {
        rtpThread = null;
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        remoteRtp = null;
    }
}
