/*
 * Runs a STUN binding lookup against the configured SIP domain and UDP port on a worker thread,
 * and publishes the mapped address through static fields guarded by one lock. Callers call
 * prepare() first, then awaitMapping() to block until the worker finishes or the timeout passes,
 * then getMappedAddress() and getMappedPort(). Each prepare() replaces the worker; an older worker
 * still finishes its network exchange but discards its result. bind() can also be called on its
 * own; it sends up to four requests, each waiting 500 ms for an answer.
 */
package ph.privivex.nce.stun;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stun.attribute.MessageAttribute;
import ph.privivex.nce.stun.attribute.MessageAttributeInterface;
import ph.privivex.nce.stun.header.MessageHeaderInterface;
import ph.privivex.nce.stun.header.STUNPacket;

/**
 * Learns the address the server sees this client at (a STUN binding request to the SIP
 * server's UDP port) before an OMS call. prepare() starts a lookup in the background;
 * awaitMapping() waits for its result.
 */
public class STUNManager {
    private static final String TAG = STUNManager.class.getSimpleName();
    /**
     * With ATTEMPTS at 4, an unanswered lookup takes about 2 s plus the host lookup time.
     */
    private static final int TIMEOUT_MS = 500;
    private static final int ATTEMPTS = 4;

    private static final Object lock = new Object();
    /**
     * done, mappedAddress, mappedPort and worker are read and written only while holding lock.
     */
    private static boolean done = false;
    private static String mappedAddress = null;
    private static int mappedPort = 0;
    private static Thread worker;

    /** Starts a new binding lookup, dropping the result of the previous one. */
    public static void prepare() {
        synchronized (lock) {
            // Reset before starting, so an awaitMapping after this call never sees the previous
            // lookup's result.
            done = false;
            mappedAddress = null;
            mappedPort = 0;
            worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The network exchange runs outside the lock so awaitMapping and the getters
                    // are not blocked during retries; the settings are read when the thread runs,
                    // not when prepare is called.
                    InetSocketAddress result = bind(SettingsProvider.sipDomain, SettingsProvider.udpPort);
                    synchronized (lock) {
                        // A newer prepare() has replaced this worker; dropping the result keeps a
                        // stale lookup from marking the new one done.
                        if (worker != Thread.currentThread()) {
                            return;
                        }
                        if (result != null) {
                            mappedAddress = result.getAddress().getHostAddress();
                            mappedPort = result.getPort();
                        }
                        // done is set on failure too, so waiters wake at once instead of waiting
                        // out their timeout.
                        done = true;
                        lock.notifyAll();
                    }
                }
            }, "STUNManager");
            worker.start();
        }
    }

    /** Waits up to timeoutMs for the lookup; true when a mapped address is known. */
    public static boolean awaitMapping(long timeoutMs) {
        // An absolute deadline, so wakeups and repeated waits never stretch the total past
        // timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (lock) {
            while (!done) {
                long wait = end - System.currentTimeMillis();
                // A timeoutMs of 0 or less returns at once with whatever is known; this check also
                // keeps lock.wait(0), which waits without limit, from being called.
                if (wait <= 0) {
                    break;
                }
                try {
                    lock.wait(wait);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // False both on timeout and when a finished lookup found nothing.
            return mappedAddress != null;
        }
    }

    public static String getMappedAddress() {
        synchronized (lock) {
            return mappedAddress;
        }
    }

    public static int getMappedPort() {
        synchronized (lock) {
            return mappedPort;
        }
    }

    /** One binding request/response exchange from a fresh socket; null when none answers. */
    public static InetSocketAddress bind(String host, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            // receive throws SocketTimeoutException after 500 ms, which drives the resend loop.
            socket.setSoTimeout(TIMEOUT_MS);
            InetAddress server = InetAddress.getByName(host);
            STUNPacket request = new STUNPacket(MessageHeaderInterface.MessageHeaderType.BindingRequest);
            // A random transaction id lets replies to this request be told apart from stray
            // datagrams.
            request.randomizeTransactionId();
            // Encoded once, so every attempt resends the same bytes and transaction id, and a late
            // reply to an earlier send still matches.
            byte[] data = request.encode();
            byte[] buffer = new byte[1024];
            for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
                socket.send(new DatagramPacket(data, data.length, server, port));
                try {
                    DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                    socket.receive(reply);
                    byte[] bytes = Arrays.copyOf(buffer, reply.getLength());
                    // 20 bytes is the STUN header length; a shorter or foreign reply is skipped,
                    // and the next iteration sends the request again.
                    if (bytes.length < 20 || !Arrays.equals(STUNPacket.extractTransactionId(bytes), request.getTransactionId())) {
                        continue;
                    }
                    STUNPacket response = STUNPacket.parse(bytes);
                    if (response.messageType != MessageHeaderInterface.MessageHeaderType.BindingResponse) {
                        // A matching reply of another type, such as an error response, ends the
                        // lookup without retrying.
                        return null;
                    }
                    response.parseAttributes(bytes);
                    // XOR-MAPPED-ADDRESS is preferred; MAPPED-ADDRESS is the fallback for servers
                    // that send only that.
                    MessageAttribute mapped = response.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.XorMappedAddress);
                    if (mapped == null) {
                        mapped = response.getMessageAttribute(MessageAttributeInterface.MessageAttributeType.MappedAddress);
                    }
                    if (mapped != null) {
                        return new InetSocketAddress(mapped.getAddress(), mapped.getPort());
                    }
                    return null;
                } catch (SocketTimeoutException e) {
                    // resend
                }
            }
        } catch (Exception e) {
            // Any exception, such as a host that cannot be resolved, is logged and yields null.
            Log.e(TAG, "binding request", e);
        } finally {
            if (socket != null) {
                // Closed on every path, including the returns inside the loop.
                socket.close();
            }
        }
        // Reached after every attempt timed out or was skipped, or after an exception.
        return null;
    }
}
