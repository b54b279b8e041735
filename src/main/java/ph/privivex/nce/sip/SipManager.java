/*
 * Runs one SIP user agent on a JAIN-SIP stack. createInstance replaces any earlier manager, the
 * constructor binds one listening point and provider, and this object is the stack's only
 * listener. Out-of-dialog requests are built by newRequest, with local From and Contact and a
 * loose Route to the current registrar or SBC. Most client transactions carry a Pending record,
 * which processResponse and processTimeout use to route answers to the register, call or function
 * handlers; processRequest splits incoming requests by method. Results go through
 * setStatusChanged, and the call code shares currentSession, the RTP socket and static flags with
 * the RTP classes. Until halfPriceService is set, service-bound answers are dropped or fall back
 * to listener states.
 */
package ph.privivex.nce.sip;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.privivex.rtp.RtpStreamReceiver;
import com.privivex.rtp.RtpStreamSender;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TooManyListenersException;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;
import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionState;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.MaxForwardsHeader;
import javax.sip.header.RouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import ph.privivex.jsip.sip.header.Function;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.background.NCETimers;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.MandatoryDataModel;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.webservice.PresenceWSClient;

/**
 * The client's SIP user agent, built on the JAIN-SIP stack. It registers the local profile with
 * the server, places and answers calls (SDP offer/answer, RTP through com.privivex.rtp), carries
 * MESSAGE, SUBSCRIBE/NOTIFY and PUBLISH, and sends the server functions (named in the Function
 * header). Every outcome reaches the listeners as a SipManagerState, on the main thread.
 */
public class SipManager implements SipListener {
    private static final String TAG = SipManager.class.getSimpleName();
    private static final String SDP_PLAIN = "text/plain";
    /**
     * Payload type of the telephone-event format. buildSdp keeps it in every offer and answer, and
     * applyRemoteSdp skips it when it picks the voice format, so applyRemoteSdp never chooses it
     * as the session's payload type.
     */
    private static final int TELEPHONE_EVENT = 101;

    /**
     * The current manager. Only createInstance writes it, under the class lock; getInstance reads
     * it without the lock. It is null before the first successful creation and after a failed one.
     */
    private static SipManager instance = null;
    /**
     * Counts the stacks made in this process so each gets its own STACK_NAME (nce-sip-1,
     * nce-sip-2, ...). It is read and raised only inside the class lock.
     */
    private static int stackCount = 0;

    /** Set once a REGISTER has succeeded; the subscribe runnable reads it. */
    public static boolean fromRegister = false;
    /**
     * register sets it for a non-zero expiry. The final answer, a REGISTER timeout or a failed
     * sendReRegister clears it. While it is true, sendReRegister without force sends nothing.
     */
    public static boolean isRegistering = false;
    /** The caller cancelled the incoming call before it was answered. */
    public static boolean cancelCallReceived = false;
    /** True while the current call is an incoming one (this client is the B party). */
    public static boolean isBParty = false;
    /**
     * Whether the peer has accepted our hold. Only a 2xx to a hold re-INVITE changes it in a call;
     * reset, resetIdle and each new call clear it. When a re-INVITE fails, RtpStreamSender.holdRtp
     * is put back to this value.
     */
    public static boolean onHold = false;

    public enum RegisterState {
        INITIAL, WAITING, READY
    }

    /** Receives the server's answer to a room request. */
    public interface RoomResponseListener {
        void handleResponse(Room room);
    }

    /** The Moods service profile the server hands out: the file store URLs to try in order. */
    public static class MoodsSipProfile {
        /**
         * Copy-on-write, so screens can iterate the URLs while applyValues replaces them from a
         * stack thread. getMasterUrls hands out this live list itself, not a copy.
         */
        private final List<String> masterUrls = new CopyOnWriteArrayList<String>();

        public final List<String> getMasterUrls() {
            return masterUrls;
        }

        /**
         * Replaces the whole list; null leaves it empty. It is package-private, so only code in
         * this package, such as applyValues, can change it.
         */
        final void setMasterUrls(List<String> urls) {
            masterUrls.clear();
            if (urls != null) {
                masterUrls.addAll(urls);
            }
        }
    }

    /** What an outstanding client transaction was for. */
    private static final class Pending {
        /**
         * One of REGISTER, INVITE, MESSAGE, FUNCTION, ROOM, CANCEL, BYE, SUBSCRIBE or PUBLISH. For
         * MESSAGE answers, onFunctionResponse tests only for ROOM and MESSAGE and treats every
         * other kind as a server function answer.
         */
        final String kind;
        /**
         * The Function name without parameters, so it can be compared with Function.SMS. For a
         * hold re-INVITE it is "1" to hold or "0" to resume.
         */
        final String function;
        /**
         * Set only for ROOM requests. It is called on the main thread with the parsed room, or
         * with null on failure or timeout.
         */
        RoomResponseListener roomListener;
        /**
         * True for an expiry-0 REGISTER. Its final answer, whatever the code, leaves the manager
         * unregistered and IDLE.
         */
        boolean unregister;
        /**
         * Marks a re-INVITE in an answered call. Its answers go to onReInviteResponse instead of
         * the call setup path, and processTimeout ignores its timeout.
         */
        boolean hold;

        Pending(String kind, String function) {
            this.kind = kind;
            this.function = function;
        }
    }

    /**
     * Listener callbacks and most service calls are posted here, so they run on the main looper in
     * the order they were posted.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, because the main thread iterates it while addStatusListener or createInstance
     * change it from other threads.
     */
    private final List<SipManagerStatusListener> listeners = new CopyOnWriteArrayList<SipManagerStatusListener>();
    /**
     * Handed out by getRoomTransactionMap. Room answers in this class find their listener through
     * Pending.roomListener instead.
     */
    private final Map<String, RoomResponseListener> roomTransactionMap = new ConcurrentHashMap<String, RoomResponseListener>();
    /** Call-IDs of SUBSCRIBEs whose first NOTIFY (the answer to the subscribe) is still due. */
    private final Set<String> subscribeCallIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private final MoodsSipProfile moodsSipProfile = new MoodsSipProfile();
    /**
     * Source of the From and To tags made by newTag.
     */
    private final Random random = new Random();
    private final Gson gson = new Gson();

    private HalfPriceService halfPriceService;
    private ContentResolver contentResolver;

    /**
     * Made once by the constructor and stopped by close. The factories are the NIST
     * implementations of the JAIN-SIP interfaces.
     */
    private SipStack sipStack;
    private AddressFactory addressFactory;
    private HeaderFactory headerFactory;
    private MessageFactory messageFactory;
    /**
     * updateListeningPoint replaces the listening point and provider together, and close sets both
     * to null. provider() throws while they are null.
     */
    private ListeningPoint listeningPoint;
    private SipProvider sipProvider;

    /**
     * The address, port and transport actually bound. They go into Via, Contact, the SDP o= and c=
     * lines and the RTP socket bind, so they must match the listening point.
     */
    private String localIp;
    private int localPort;
    private String transport = ListeningPoint.UDP;

    /**
     * Volatile because stack threads, the main thread and the delayed reset all read it. It holds
     * the last state set, not the last one listeners have seen.
     */
    private volatile SipManagerState state = SipManagerState.IDLE;
    /**
     * The one call this manager handles. sendInvite refuses a new outgoing call, and onInvite
     * answers a new incoming one with 486, while it is set and not terminated.
     */
    private volatile SipSession currentSession;
    private SipContact currentContact;
    private DatagramSocket rtpSocket;
    private RtpStreamSender rtpSender;
    private RtpStreamReceiver rtpReceiver;

    /**
     * One Call-ID for all REGISTERs of this manager, taken from the provider on the first one.
     * registerCSeq rises by one per request (1, 2, 3, ...), so the registrar sees refreshes and
     * the unregister as the same registration.
     */
    private String registerCallId;
    private long registerCSeq = 1;
    private boolean registered = false;
    /**
     * Replaced whenever an answer carries a non-empty KEY value.
     */
    private String key;
    /**
     * Kept for callers; nothing in this class reads it.
     */
    private long extendedCallSetupTimer = 0;
    /**
     * Set from a successful REGISTER's expiry or from a KEEPALIVE value. It stays 0 until one of
     * these arrives.
     */
    private long tcpKeepaliveTimeout = 0;
    /**
     * Cleared when a call is placed. Call, register and function answers, a decline and an INVITE
     * timeout write it.
     */
    private String lastResponseReason = "";
    private int lastResponseCode = 0;

    /**
     * Builds a JAIN-SIP stack and binds the first listening point. Automatic dialog support makes
     * the stack create the dialogs that transaction.getDialog() returns for INVITEs. The
     * unsolicited-NOTIFY switch has the stack pass on NOTIFYs that belong to no subscription
     * dialog it knows.
     */
    private SipManager(String ip, int port) throws SipException {
        this.localIp = ip;
        this.localPort = port;
        Properties properties = new Properties();
        // The name is taken under the class lock, so two managers created at once still get
        // different stack names.
        synchronized (SipManager.class) {
            stackCount++;
            properties.setProperty("javax.sip.STACK_NAME", "nce-sip-" + stackCount);
        }
        properties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipStackLogger.class.getName());
        properties.setProperty("gov.nist.javax.sip.SERVER_LOGGER", SipStackLogger.class.getName());
        properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "on");
        properties.setProperty("gov.nist.javax.sip.DELIVER_UNSOLICITED_NOTIFY", "true");
        // A missing stack implementation becomes a SipException, the one failure createInstance
        // catches.
        try {
            // made directly, in the class loader of the app's own Function header
            sipStack = new gov.nist.javax.sip.SipStackImpl(properties);
            addressFactory = new gov.nist.javax.sip.address.AddressFactoryImpl();
            headerFactory = new gov.nist.javax.sip.header.HeaderFactoryImpl();
            messageFactory = new gov.nist.javax.sip.message.MessageFactoryImpl();
        } catch (javax.sip.PeerUnavailableException e) {
            throw new SipException("SIP stack unavailable", e);
        }
        // A failed bind is only logged. The manager then exists without a provider: provider()
        // throws on every send, and getSipMessageHandler returns null until a later update binds.
        try {
            // the first listening point, at the address and port the manager is made for
            updateListeningPoint(ip, port, SettingsProvider.transport.toUpperCase());
        } catch (SipException e) {
            Log.e(TAG, "listening point", e);
        }
    }

    /**
     * Creates the manager for the given local address and port, closing any earlier one. Returns
     * null when the SIP stack can't be created.
     */
    public static synchronized SipManager createInstance(String ip, int port) {
        if (instance != null) {
            SipManager old = instance;
            old.listeners.clear();
            old.close();
        }
        try {
            instance = new SipManager(ip, port);
        } catch (SipException e) {
            Log.e(TAG, "createInstance", e);
            instance = null;
        }
        return instance;
    }

    public static SipManager getInstance() {
        return instance;
    }

    // ------------------------------------------------------------------------------------------
    // collaborators and state

    public final void addStatusListener(SipManagerStatusListener listener) {
        // Null, and a listener already added, are ignored, so a screen that adds itself again is
        // not told twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }


    public final void setContentResolver(ContentResolver contentResolver) {
        this.contentResolver = contentResolver;
    }

    public final void setHalfPriceService(HalfPriceService halfPriceService) {
        this.halfPriceService = halfPriceService;
    }

    public final HalfPriceService getHalfPriceService() {
        return halfPriceService;
    }

    public final SipManagerState getState() {
        return state;
    }

    public final boolean isRegistered() {
        return registered;
    }

    public final SipSession getCurrentSession() {
        return currentSession;
    }

    public final SipContact getCurrentContact() {
        return currentContact;
    }

    /** The key the server handed out at sign-up; it becomes the SIP password. */
    public final String getKey() {
        return key;
    }

    public final MoodsSipProfile getMoodsSipProfile() {
        return moodsSipProfile;
    }

    public final Map<String, RoomResponseListener> getRoomTransactionMap() {
        return roomTransactionMap;
    }

    /** The listener that handles the stack's messages, or null while no listening point exists. */
    public final SipListener getSipMessageHandler() {
        return sipProvider != null ? this : null;
    }

    public final long getExtendedCallSetupTimer() {
        return extendedCallSetupTimer;
    }

    public final void setExtendedCallSetupTimer(long extension) {
        this.extendedCallSetupTimer = extension;
    }

    /** The keep-alive period the registrar asked for (ms), 0 when it named none. */
    public final long getTcpKeepaliveTimeout() {
        return tcpKeepaliveTimeout;
    }

    /** Status code and reason of the last final answer to a call or function. */
    public final int getLastResponseCode() {
        return lastResponseCode;
    }

    public final String getLastResponseReason() {
        return lastResponseReason;
    }


    public final int getLocalPort() {
        return localPort;
    }

    public final RtpStreamReceiver getRtpReceiver() {
        return rtpReceiver;
    }

    /**
     * Records the new state and tells every listener on the main thread, in the order the states
     * were set.
     */
    public final void setStatusChanged(final SipManagerState newState) {
        // The field changes at once on the calling thread, so code running right after sees the
        // new state before any listener does. Each event carries its own state, so listeners see
        // every state even when several are set before the main looper runs. A listener that
        // throws is logged and the rest are still told.
        state = newState;
        final SipManagerStatusChangedEvent event = new SipManagerStatusChangedEvent(this, newState);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SipManagerStatusListener listener : listeners) {
                    try {
                        listener.SipManagerStatusChanged(event);
                    } catch (RuntimeException e) {
                        Log.e(TAG, "status listener " + newState, e);
                    }
                }
            }
        });
        if (isCallEnd(newState)) {
            // the call screen resets the manager when its end screen shows; without a screen
            // the manager goes back to READY by itself
            final SipSession ended = currentSession;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A new state or session since this end, such as a new call or a screen's own
                    // reset, stops the timer. Example: BYE is set, the screen calls reset after
                    // one second and the state becomes READY, so this run returns.
                    if (state != newState || currentSession != ended) {
                        return;
                    }
                    // An end with no session, or with a terminated one, resets now. After
                    // sendCancel the session stays open until the 487 arrives. Example: cancel at
                    // 0 s and 487 at 1 s, so the run at 3 s finds the session terminated and
                    // resets; with no 487 yet it checks again every 3 s.
                    if (ended == null || ended.isTerminated()) {
                        reset();
                    } else {
                        // a CANCEL still waiting to be sent or answered
                        mainHandler.postDelayed(this, CALL_END_RESET_MS);
                    }
                }
            }, CALL_END_RESET_MS);
        }
    }

    /**
     * Three seconds between a call's end state and the automatic reset, and between later checks.
     */
    private static final long CALL_END_RESET_MS = 3000;

    /**
     * The seven states that end a call and start the delayed reset. HOLD, ERROR and the
     * registration states do not.
     */
    private static boolean isCallEnd(SipManagerState s) {
        return s == SipManagerState.BYE || s == SipManagerState.DECLINED || s == SipManagerState.BUSY
                || s == SipManagerState.UNREACHABLE || s == SipManagerState.INVALID || s == SipManagerState.CANCEL
                || s == SipManagerState.PAYMENT_REQUIRED;
    }

    /**
     * Posts the final status code of a call answer. onInviteResponse posts it before the matching
     * state, so listeners get the code first.
     */
    private void fireCallStatus(final int code, final String reason) {
        final SipManagerCallStatusEvent event = new SipManagerCallStatusEvent(this, code, reason);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SipManagerStatusListener listener : listeners) {
                    listener.SipManagerCallStatusChanged(event);
                }
            }
        });
    }

    /**
     * The field changes at once and the change is posted, as in setStatusChanged. reset and
     * resetIdle pass null.
     */
    private void setSession(SipSession session) {
        currentSession = session;
        final SipManagerSessionEvent event = new SipManagerSessionEvent(this, session);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SipManagerStatusListener listener : listeners) {
                    listener.SipManagerSessionChanged(event);
                }
            }
        });
    }

    /** Ends what is left of a call and goes back to READY when registered. */
    public final void reset() {
        stopRtp();
        SipSession session = currentSession;
        if (session != null) {
            session.setTerminated(true);
        }
        setSession(null);
        cancelCallReceived = false;
        onHold = false;
        RtpStreamSender.holdRtp = false;
        if (registered) {
            setStatusChanged(SipManagerState.READY);
        }
    }

    /** Clears the call without reporting a new state (the service is already idle). */
    public final void resetIdle() {
        stopRtp();
        setSession(null);
        cancelCallReceived = false;
        onHold = false;
    }

    /**
     * The listener is removed first, so the stack delivers nothing to this object while it is torn
     * down. An object-in-use error is logged and the fields are cleared anyway. No REGISTER with
     * expiry 0 is sent from here.
     */
    public final synchronized void close() {
        stopRtp();
        try {
            if (sipProvider != null) {
                sipProvider.removeSipListener(this);
                sipStack.deleteSipProvider(sipProvider);
            }
            if (listeningPoint != null) {
                sipStack.deleteListeningPoint(listeningPoint);
            }
        } catch (ObjectInUseException e) {
            Log.e(TAG, "close", e);
        }
        sipProvider = null;
        listeningPoint = null;
        registered = false;
        if (sipStack != null) {
            sipStack.stop();
        }
    }

    // ------------------------------------------------------------------------------------------
    // listening points

    public final boolean updateUDPListeningPoint(String host, int port) throws SipException {
        return updateListeningPoint(host, port, ListeningPoint.UDP);
    }

    public final boolean updateTCPListeningPoint(String host, int port) throws SipException {
        return updateListeningPoint(host, port, ListeningPoint.TCP);
    }

    public final boolean updateTLSListeningPoint(String host, int port) throws SipException {
        return updateListeningPoint(host, port, ListeningPoint.TLS);
    }

    public final boolean updateWSListeningPoint(String host, int port) throws SipException {
        return updateListeningPoint(host, port, "WS");
    }

    /**
     * Synchronized with close, so the provider and listening point change as a pair. Nothing is
     * rebuilt when the bound address, the port and the transport already match; a port of 0 or
     * less matches any bound port.
     */
    private synchronized boolean updateListeningPoint(String host, int port, String newTransport) throws SipException {
        String bindHost = bindAddress(host);
        if (sipProvider != null && listeningPoint != null && bindHost.equals(localIp)
                && (port <= 0 || port == localPort) && newTransport.equalsIgnoreCase(transport)) {
            // already listening there: a new listening point would only drop what is in flight
            return true;
        }
        // The provider is deleted before the listening point it still uses.
        try {
            if (sipProvider != null) {
                sipProvider.removeSipListener(this);
                sipStack.deleteSipProvider(sipProvider);
                sipProvider = null;
            }
            if (listeningPoint != null) {
                sipStack.deleteListeningPoint(listeningPoint);
                listeningPoint = null;
            }
            // A port of 0 or less asks for any free port.
            int bindPort = port > 0 ? port : freePort();
            try {
                listeningPoint = sipStack.createListeningPoint(bindHost, bindPort, newTransport);
            } catch (Exception inUse) {
                // the port is taken (e.g. by an earlier stack): any free port will do
                bindPort = freePort();
                listeningPoint = sipStack.createListeningPoint(bindHost, bindPort, newTransport);
                // The profile remembers the port actually bound, so later binds ask for that one.
                if (HalfPriceService.localProfile != null) {
                    HalfPriceService.localProfile.setLocalSipPort(bindPort);
                }
            }
            sipProvider = sipStack.createSipProvider(listeningPoint);
            sipProvider.addSipListener(this);
            localIp = bindHost;
            localPort = bindPort;
            transport = newTransport;
            // A registration made with the old Contact no longer counts. A new REGISTER has to
            // succeed before registered turns true again.
            registered = false;
            return true;
        } catch (TooManyListenersException e) {
            throw new SipException("listener", e);
        } catch (InvalidArgumentException e) {
            throw new SipException("listening point", e);
        }
    }

    /**
     * Lets the system pick a free UDP port, reads it and closes the socket, so the port is free
     * but not held. When no socket can be opened, the result is 5070 plus a random 0..999, that is
     * 5070 to 6069.
     */
    private static int freePort() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket(0);
            return socket.getLocalPort();
        } catch (SocketException e) {
            return 5070 + new Random().nextInt(1000);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /** The given address when it is one of this machine's, else the one that reaches the server. */
    private String bindAddress(String host) {
        try {
            if (host != null && host.length() > 0) {
                InetAddress address = InetAddress.getByName(host);
                // A local address is used as given unless it is loopback while the server is not,
                // since loopback cannot reach a remote server. A loopback host with a remote
                // server falls through to the probe below. With a loopback server, a non-loopback
                // host is also passed over, and loopback is bound below.
                if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
                    InetAddress server = InetAddress.getByName(serverHost());
                    if (!server.isLoopbackAddress() || address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
            InetAddress server = InetAddress.getByName(serverHost());
            // A loopback server is reached from loopback, so that address is bound.
            if (server.isLoopbackAddress()) {
                return server.getHostAddress();
            }
            // Connecting a UDP socket sends nothing. It only makes the system choose a route,
            // whose source address is the interface that reaches the server.
            DatagramSocket probe = new DatagramSocket();
            try {
                probe.connect(new InetSocketAddress(server, serverPort()));
                return probe.getLocalAddress().getHostAddress();
            } finally {
                probe.close();
            }
        } catch (IOException e) {
            return "127.0.0.1";
        }
    }

    // ------------------------------------------------------------------------------------------
    // addressing

    /** The server requests go to: the current registrar, or the SBC at the SIP domain. */
    private static String serverHost() {
        // The test asks whether the SIP domain is the registrar itself. If so, the priority list's
        // current entry is used, so rotating the list after a timeout changes where the next
        // request goes; otherwise the domain is the SBC. With the shown defaults both names are
        // the same host, so the list is used.
        if (SettingsProvider.REPRO_IP != null && SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.REPRO_IP)) {
            return PriorityRegList.getCurrentIp();
        }
        return SettingsProvider.sipDomain;
    }

    private static int serverPort() {
        // The same test as in serverHost, so host and port always come from the same source: the
        // list entry, or udpPort for the SBC.
        if (SettingsProvider.REPRO_IP != null && SettingsProvider.sipDomain.equalsIgnoreCase(SettingsProvider.REPRO_IP)) {
            return PriorityRegList.getCurrentPort();
        }
        return SettingsProvider.udpPort;
    }

    /**
     * Our own domain, used for From, the REGISTER and function targets, and contacts given without
     * a domain. The profile's value wins when it is non-empty.
     */
    private String domain() {
        LocalSipProfile profile = HalfPriceService.localProfile;
        if (profile != null && profile.getSipDomain() != null && profile.getSipDomain().length() > 0) {
            return profile.getSipDomain();
        }
        return SettingsProvider.sipDomain;
    }

    /**
     * The user part of From, Contact and the SDP origin: the user name, else the MSISDN, else
     * "anonymous". It is also "anonymous" when no profile exists.
     */
    private String localUser() {
        LocalSipProfile profile = HalfPriceService.localProfile;
        if (profile == null) {
            return "anonymous";
        }
        if (profile.getUserName() != null && profile.getUserName().length() > 0) {
            return profile.getUserName();
        }
        if (profile.getMSISDN() != null && profile.getMSISDN().length() > 0) {
            return profile.getMSISDN();
        }
        return "anonymous";
    }

    /**
     * The address of record, sip:user@domain, with the profile's display name when it has one.
     * REGISTER puts it in both From and To.
     */
    private Address localAddress() throws ParseException {
        Address address = addressFactory.createAddress(addressFactory.createSipURI(localUser(), domain()));
        LocalSipProfile profile = HalfPriceService.localProfile;
        if (profile != null && profile.getDisplayName() != null && profile.getDisplayName().length() > 0) {
            address.setDisplayName(profile.getDisplayName());
        }
        return address;
    }

    /**
     * Points at the bound address rather than the domain, with the transport in lower case, e.g.
     * sip:alice@<local ip>:5060;transport=udp. The server and peers can then send in-dialog
     * requests straight to this listening point.
     */
    private ContactHeader contactHeader() throws ParseException {
        SipURI uri = addressFactory.createSipURI(localUser(), localIp);
        uri.setPort(localPort);
        uri.setTransportParam(transport.toLowerCase());
        return headerFactory.createContactHeader(addressFactory.createAddress(uri));
    }

    /**
     * A loose route (lr) to the current server. The stack sends the request there while the
     * request URI keeps the final target, such as the callee or the domain.
     */
    private RouteHeader serverRoute() throws ParseException {
        SipURI uri = addressFactory.createSipURI(null, serverHost());
        uri.setPort(serverPort());
        uri.setLrParam();
        uri.setTransportParam(transport.toLowerCase());
        return headerFactory.createRouteHeader(addressFactory.createAddress(uri));
    }

    /**
     * Every send goes through here, so without a listening point it fails with a SipException
     * instead of a null pointer.
     */
    private SipProvider provider() throws SipException {
        if (sipProvider == null) {
            throw new SipException("no listening point");
        }
        return sipProvider;
    }

    /**
     * The sign bit is masked off, so the tag is the hex of a value from 0 to 7fffffff, at most
     * eight digits.
     */
    private String newTag() {
        return Integer.toHexString(random.nextInt() & 0x7fffffff);
    }

    /** An out-of-dialog request from the local profile, routed through the server. */
    private Request newRequest(String method, URI requestUri, Address to, CallIdHeader callId, long cseq)
            throws ParseException, InvalidArgumentException, SipException {
        SipProvider provider = provider();
        // Each request gets a fresh From tag, since each starts its own transaction or dialog. The
        // To tag is left to the answering side.
        FromHeader from = headerFactory.createFromHeader(localAddress(), newTag());
        ToHeader toHeader = headerFactory.createToHeader(to, null);
        List<ViaHeader> vias = new ArrayList<ViaHeader>();
        vias.add(headerFactory.createViaHeader(localIp, localPort, transport, null));
        CSeqHeader cSeq = headerFactory.createCSeqHeader(cseq, method);
        // 70 is the Max-Forwards value RFC 3261 recommends.
        MaxForwardsHeader maxForwards = headerFactory.createMaxForwardsHeader(70);
        // A new Call-ID unless the caller passes one, as register does to keep its own.
        Request request = messageFactory.createRequest(requestUri, method,
                callId != null ? callId : provider.getNewCallId(), cSeq, from, toHeader, vias, maxForwards);
        request.addHeader(contactHeader());
        request.addHeader(serverRoute());
        return request;
    }

    /**
     * The Pending is attached before sendRequest, so an answer arriving at once on a stack thread
     * already finds it. The transaction is returned so register can file it by branch id.
     */
    private ClientTransaction send(Request request, Pending pending) throws SipException {
        ClientTransaction transaction = provider().getNewClientTransaction(request);
        transaction.setApplicationData(pending);
        transaction.sendRequest();
        return transaction;
    }

    private SipURI contactUri(SipContact contact) throws ParseException {
        // The contact's own domain when it has one, else ours.
        String domain = contact.getSipDomain() != null ? contact.getSipDomain() : domain();
        return addressFactory.createSipURI(contact.getSipUserName(), domain);
    }

    /**
     * sip:domain with no user part: the target of REGISTER and of the server functions.
     */
    private SipURI serverUri() throws ParseException {
        return addressFactory.createSipURI(null, domain());
    }

    // ------------------------------------------------------------------------------------------
    // registration

    /** First REGISTER of a new profile (sign-up). */
    public final void intialRegisterProfile() throws InvalidArgumentException, TooManyListenersException, ParseException, SipException {
        // All four registration entry points ask for REGISTER_EXPIRES (3600 s). The two that take
        // a state put its name in the Function header; the others send no Function header.
        register((int) SettingsProvider.REGISTER_EXPIRES, null);
    }

    public final void initialRegisterProfile(SipManagerState registerState) throws ParseException, InvalidArgumentException, SipException {
        register((int) SettingsProvider.REGISTER_EXPIRES, registerState != null ? registerState.name() : null);
    }

    /** REGISTER for a sign-up step; the step travels in the Function header. */
    public final void registerProfile(SipManagerState registerState) throws ParseException, InvalidArgumentException, SipException {
        register((int) SettingsProvider.REGISTER_EXPIRES, registerState != null ? registerState.name() : null);
    }

    public final void registerProfile(boolean isRegistered) throws InvalidArgumentException, TooManyListenersException, ParseException, SipException {
        register((int) SettingsProvider.REGISTER_EXPIRES, null);
    }

    /** A refresh REGISTER; skipped while one is on its way unless forced. */
    public final void sendReRegister(boolean force) {
        if (isRegistering && !force) {
            return;
        }
        // Any failure, including a missing listening point, is reported as ERROR and clears
        // isRegistering, so the next refresh is not skipped.
        try {
            register((int) SettingsProvider.REGISTER_EXPIRES, null);
        } catch (Exception e) {
            Log.e(TAG, "sendReRegister", e);
            isRegistering = false;
            setStatusChanged(SipManagerState.ERROR);
        }
    }

    public final void unregisterProfile() throws ParseException, InvalidArgumentException, SipException {
        // Without a listening point there is nothing to unregister, so only the flag drops.
        // register already sets the unregister flag from the zero expiry before sending, so
        // setting it after the call only repeats it.
        if (sipProvider == null) {
            registered = false;
            return;
        }
        Pending pending = register(0, null);
        pending.unregister = true;
    }

    /**
     * Synchronized, so the Call-ID is made once and no two requests share a CSeq number. CSeq
     * rises even when the send then fails: the first REGISTER has 1, a refresh 2, an unregister 3.
     */
    private synchronized Pending register(int expires, String function) throws ParseException, InvalidArgumentException, SipException {
        Pending pending = new Pending("REGISTER", function);
        pending.unregister = expires == 0;
        if (registerCallId == null) {
            registerCallId = provider().getNewCallId().getCallId();
        }
        Address aor = localAddress();
        Request request = newRequest(Request.REGISTER, serverUri(), aor,
                headerFactory.createCallIdHeader(registerCallId), registerCSeq++);
        request.addHeader(headerFactory.createExpiresHeader(expires));
        if (function != null) {
            request.addHeader(new Function(function));
        }
        // Cleared again by the final answer, a timeout or a failed sendReRegister; an unregister
        // leaves it false.
        isRegistering = expires != 0;
        // Listeners see REGISTERING or UNREGISTERING before the request leaves.
        setStatusChanged(expires != 0 ? SipManagerState.REGISTERING : SipManagerState.UNREGISTERING);
        // no answer in time: the watchdog tries the next registrar
        NCETimers timers = NCETimers.getInstance();
        if (expires != 0 && timers != null) {
            timers.scheduleSipWatchDog();
        }
        ClientTransaction transaction = send(request, pending);
        LocalSipProfile profile = HalfPriceService.localProfile;
        if (profile != null) {
            // Filed by branch id so the profile can find REGISTERs in flight; onRegisterResponse
            // takes the entry out again.
            profile.getSipRegisterRequestTransactionMap().put(transaction.getBranchId(), transaction);
        }
        return pending;
    }

    private void onRegisterResponse(ClientTransaction transaction, Pending pending, Response response) {
        // Called only for final answers. The watchdog stops for each of them, and the transaction
        // leaves the profile's map.
        int code = response.getStatusCode();
        LocalSipProfile profile = HalfPriceService.localProfile;
        if (profile != null && transaction != null) {
            profile.getSipRegisterRequestTransactionMap().remove(transaction.getBranchId());
        }
        isRegistering = false;
        SipManagerState named = namedState(response);
        NCETimers timers = NCETimers.getInstance();
        if (timers != null) {
            timers.stopSipWatchDog();
        }
        // Any final answer to an unregister, a failure included, leaves the manager unregistered,
        // cancels the refresh timer and sets IDLE.
        if (pending.unregister) {
            registered = false;
            fromRegister = false;
            if (timers != null) {
                timers.cancelReregisterTimer();
            }
            setStatusChanged(SipManagerState.IDLE);
            return;
        }
        if (code >= 200 && code < 300) {
            registered = true;
            Common.getInstance().setLoginStatus(1);
            // In this class fromRegister is cleared only by an unregister, so the update check
            // starts once per login, not on every refresh.
            if (!fromRegister && timers != null) {
                // logged in: the six-hourly check for a newer version starts
                timers.scheduleSoftwareUpdate();
            }
            fromRegister = true;
            // The keepalive is 800 ms per second of registration, that is 80% of it: 3600 s gives
            // 2,880,000 ms (48 minutes). The Expires header wins, the Contact's expires is used
            // only without it, and with neither (or a zero value) the old keepalive stays.
            ExpiresHeader expires = response.getExpires();
            if (expires == null && response.getHeader(ContactHeader.NAME) != null) {
                int contactExpires = ((ContactHeader) response.getHeader(ContactHeader.NAME)).getExpires();
                if (contactExpires > 0) {
                    tcpKeepaliveTimeout = contactExpires * 800L;
                }
            } else if (expires != null && expires.getExpires() > 0) {
                tcpKeepaliveTimeout = expires.getExpires() * 800L;
            }
            // Body values, such as KEY and the others handled in applyValues, are stored before
            // any state is posted, so listeners that read them on the new state see them.
            applyBody(response);
            if (timers != null) {
                // the next REGISTER before the registration the server gave runs out
                timers.scheduleReregisterTimer();
            }
            SipSession session = currentSession;
            // A state named by the server wins. READY is set only when no call is live, so a
            // refresh during a call does not replace ESTABLISHED or HOLD.
            if (named != null && named != SipManagerState.READY) {
                setStatusChanged(named);
            } else if (session == null || session.isTerminated()) {
                setStatusChanged(SipManagerState.READY);
            }
        } else {
            // Any other final code ends the registration, keeps the code and reason, and sets the
            // state the answer names, or ERROR.
            registered = false;
            lastResponseCode = code;
            lastResponseReason = response.getReasonPhrase();
            setStatusChanged(named != null ? named : SipManagerState.ERROR);
        }
    }

    // ------------------------------------------------------------------------------------------
    // calls

    public final void sendInvite(SipContact contact) throws ParseException, InvalidArgumentException, SipException, SdpException {
        sendInvite(contact, null);
    }

    public final void sendInvite(SipContact contact, String extra) throws ParseException, InvalidArgumentException, SipException, SdpException {
        // Refused while a call is live. The RTP socket opens first because the offer carries its
        // port, which is 0 when the socket could not open.
        if (currentSession != null && !currentSession.isTerminated()) {
            throw new SipException("a call is in progress");
        }
        currentContact = contact;
        cancelCallReceived = false;
        isBParty = false;
        onHold = false;
        openRtpSocket();
        SipURI target = contactUri(contact);
        // The request URI and To are the callee; CSeq 1 starts the call's dialog.
        Request invite = newRequest(Request.INVITE, target, addressFactory.createAddress(target), null, 1);
        if (extra != null && extra.length() > 0) {
            invite.addHeader(new Function(extra));
        }
        ContentTypeHeader contentType = headerFactory.createContentTypeHeader("application", "sdp");
        // The offer lists every local format (see buildSdp).
        invite.setContent(buildSdp(null, false), contentType);
        // The transaction is made here rather than through send, because the session needs it and
        // its dialog. The session is set before sendRequest, so a quick 180 or 200 already matches
        // it by Call-ID.
        ClientTransaction transaction = provider().getNewClientTransaction(invite);
        transaction.setApplicationData(new Pending("INVITE", null));
        SipSession session = new SipSession(false, contact.getSipUserName(),
                ((CallIdHeader) invite.getHeader(CallIdHeader.NAME)).getCallId());
        session.setInviteClientTransaction(transaction);
        session.setInviteRequest(invite);
        session.setDialog(transaction.getDialog());
        setSession(session);
        lastResponseCode = 0;
        lastResponseReason = "";
        transaction.sendRequest();
        setStatusChanged(SipManagerState.CALLING);
    }

    private void onInviteResponse(ClientTransaction transaction, Pending pending, Response response) {
        int code = response.getStatusCode();
        SipSession session = currentSession;
        CallIdHeader callId = (CallIdHeader) response.getHeader(CallIdHeader.NAME);
        // Answers are matched to the current session by Call-ID. A 2xx for any other call, such as
        // one reset after a cancel, still gets its ACK and a BYE, so the far side does not keep a
        // call open.
        if (session == null || !session.getCallId().equals(callId.getCallId())) {
            if (code >= 200 && code < 300) {
                // an answer to a call that is already over: acknowledge and hang it up
                ackAndBye(transaction, response);
            }
            return;
        }
        // Answers to our hold or resume re-INVITE, which shares the call's Call-ID.
        if (pending.hold) {
            onReInviteResponse(session, response, transaction);
            return;
        }
        // Provisional answers: 180 and 183 change the state, and others such as 100 are ignored.
        if (code < 200) {
            if (code == 180) {
                setStatusChanged(SipManagerState.RINGING);
            } else if (code == 183) {
                setStatusChanged(SipManagerState.SESSION_PROGRESS);
            }
            return;
        }
        // Every final answer is kept and posted as a call status before the state below.
        lastResponseCode = code;
        lastResponseReason = response.getReasonPhrase();
        fireCallStatus(code, response.getReasonPhrase());
        if (code < 300) {
            try {
                Dialog dialog = transaction.getDialog();
                session.setDialog(dialog);
                CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
                // The ACK takes the CSeq number of the INVITE being answered, read from the
                // answer.
                Request ack = dialog.createAck(cSeq.getSeqNumber());
                dialog.sendAck(ack);
                if (state == SipManagerState.CANCEL || cancelCallReceived) {
                    // the caller gave up while the answer was on its way
                    Request bye = dialog.createRequest(Request.BYE);
                    // The session ends before the BYE, so the delayed CANCEL reset can go ahead.
                    session.setTerminated(true);
                    dialog.sendRequest(provider().getNewClientTransaction(bye));
                    return;
                }
                // The answer's SDP gives the remote RTP address and the format; media start only
                // after the ACK has gone out.
                applyRemoteSdp(session, response.getRawContent());
                session.setEstablished(true);
                startRtp(session);
                setStatusChanged(SipManagerState.ESTABLISHED);
            } catch (Exception e) {
                // A failure here sets ERROR but leaves the session open.
                Log.e(TAG, "answer", e);
                setStatusChanged(SipManagerState.ERROR);
            }
            return;
        }
        // Every other final answer ends the call. 487, the answer to our CANCEL, sets CANCEL once
        // even when sendCancel already set it; 486 and 600 give BUSY, 603 DECLINED, 402
        // PAYMENT_REQUIRED, and 484 and 400 INVALID. Any other code, such as 404, 480 or 503,
        // gives UNREACHABLE, and each of these starts the delayed reset.
        session.setTerminated(true);
        stopRtp();
        if (code == 487) {
            if (state != SipManagerState.CANCEL) {
                setStatusChanged(SipManagerState.CANCEL);
            }
        } else if (code == 486 || code == 600) {
            setStatusChanged(SipManagerState.BUSY);
        } else if (code == 603) {
            setStatusChanged(SipManagerState.DECLINED);
        } else if (code == 402) {
            setStatusChanged(SipManagerState.PAYMENT_REQUIRED);
        } else if (code == 484 || code == 400) {
            setStatusChanged(SipManagerState.INVALID);
        } else {
            setStatusChanged(SipManagerState.UNREACHABLE);
        }
    }

    private void ackAndBye(ClientTransaction transaction, Response response) {
        try {
            Dialog dialog = transaction != null ? transaction.getDialog() : null;
            // Without a dialog no ACK can be built, so nothing is sent. Errors are only logged,
            // since the call is already over for this client.
            if (dialog == null) {
                return;
            }
            CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
            dialog.sendAck(dialog.createAck(cSeq.getSeqNumber()));
            dialog.sendRequest(provider().getNewClientTransaction(dialog.createRequest(Request.BYE)));
        } catch (Exception e) {
            Log.e(TAG, "ackAndBye", e);
        }
    }

    /** Sends CANCEL for the outgoing call that has no final answer yet. */
    public final void sendCancel() {
        SipSession session = currentSession;
        // Only an outgoing call that still has no final answer can be cancelled.
        if (session == null || session.isIncoming() || session.isEstablished()) {
            return;
        }
        ClientTransaction transaction = session.getInviteClientTransaction();
        try {
            // A CANCEL is made only for an INVITE in CALLING or PROCEEDING; once it has a final
            // answer there is nothing to cancel. The session stays open here and ends with the
            // 487, or with the BYE sent after a crossing 200.
            if (transaction != null && (transaction.getState() == TransactionState.CALLING
                    || transaction.getState() == TransactionState.PROCEEDING)) {
                Request cancel = transaction.createCancel();
                ClientTransaction cancelTransaction = provider().getNewClientTransaction(cancel);
                cancelTransaction.setApplicationData(new Pending("CANCEL", null));
                cancelTransaction.sendRequest();
            }
        } catch (SipException e) {
            Log.e(TAG, "sendCancel", e);
        }
        // Media stop and CANCEL is set even when no CANCEL could go out.
        stopRtp();
        if (state != SipManagerState.CANCEL) {
            setStatusChanged(SipManagerState.CANCEL);
        }
    }

    /** Hangs up: BYE once established, CANCEL while calling, decline while ringing. */
    public final void endCall() {
        SipSession session = currentSession;
        // A call that is already over only needs the reset.
        if (session == null || session.isTerminated()) {
            reset();
            return;
        }
        // An answered call gets a BYE. The call ends here even if the BYE fails, without waiting
        // for its answer.
        if (session.isEstablished()) {
            try {
                Dialog dialog = session.getDialog();
                Request bye = dialog.createRequest(Request.BYE);
                ClientTransaction transaction = provider().getNewClientTransaction(bye);
                transaction.setApplicationData(new Pending("BYE", null));
                dialog.sendRequest(transaction);
            } catch (SipException e) {
                Log.e(TAG, "endCall", e);
            }
            session.setTerminated(true);
            stopRtp();
            setStatusChanged(SipManagerState.BYE);
        } else if (!session.isIncoming()) {
            sendCancel();
        } else {
            try {
                declineCall();
            } catch (Exception e) {
                Log.e(TAG, "endCall", e);
            }
        }
    }

    public final boolean acceptCall() throws SipException, InvalidArgumentException, ParseException, SdpException {
        SipSession session = currentSession;
        // Only a ringing incoming call can be answered; otherwise it returns false and sends
        // nothing.
        if (session == null || !session.isIncoming() || session.isTerminated() || session.isEstablished()) {
            return false;
        }
        ServerTransaction transaction = session.getInviteServerTransaction();
        // The socket opens first so the answer can carry its port; the offer kept from the INVITE
        // then picks the format.
        openRtpSocket();
        applyRemoteSdp(session, session.getInviteRequest().getRawContent());
        // A negative payload type is taken as no common format: 488 ends the call as INVALID.
        if (session.getPayloadType() < 0) {
            transaction.sendResponse(messageFactory.createResponse(Response.NOT_ACCEPTABLE_HERE, session.getInviteRequest()));
            session.setTerminated(true);
            setStatusChanged(SipManagerState.INVALID);
            return false;
        }
        Response ok = messageFactory.createResponse(Response.OK, session.getInviteRequest());
        ((ToHeader) ok.getHeader(ToHeader.NAME)).setTag(dialogTag(session));
        // With this Contact the caller sends its ACK and BYE straight to this listening point.
        ok.addHeader(contactHeader());
        ok.setContent(buildSdp(session, false), headerFactory.createContentTypeHeader("application", "sdp"));
        // ANSWERED is set before the 200 goes out: the ACK may arrive before sendResponse returns.
        session.setEstablished(true);
        setStatusChanged(SipManagerState.ANSWERED);
        transaction.sendResponse(ok);
        // The dialog is read after the 200, once the stack has confirmed it.
        session.setDialog(transaction.getDialog());
        startRtp(session);
        return true;
    }

    public final void declineCall() throws SipException, InvalidArgumentException, ParseException, SdpException {
        SipSession session = currentSession;
        if (session == null || !session.isIncoming() || session.isTerminated()) {
            return;
        }
        ServerTransaction transaction = session.getInviteServerTransaction();
        // 603 with the call's To tag. The call ends at once, without waiting for the caller's ACK.
        Response decline = messageFactory.createResponse(Response.DECLINE, session.getInviteRequest());
        ((ToHeader) decline.getHeader(ToHeader.NAME)).setTag(dialogTag(session));
        transaction.sendResponse(decline);
        // the call ended with this answer, not with the last one to a function
        lastResponseCode = Response.DECLINE;
        lastResponseReason = decline.getReasonPhrase();
        session.setTerminated(true);
        stopRtp();
        setStatusChanged(SipManagerState.DECLINED);
    }

    /**
     * Maps a Call-ID to the To tag chosen for an incoming call, so its 180, 200, 603 and 487 all
     * carry one tag. Entries leave when the stack reports the dialog ended, and this object's lock
     * guards the map.
     */
    private final Map<String, String> toTags = new HashMap<String, String>();

    /**
     * Makes the tag on first use for a Call-ID and returns the same one afterwards.
     */
    private synchronized String dialogTag(SipSession session) {
        String tag = toTags.get(session.getCallId());
        if (tag == null) {
            tag = newTag();
            toTags.put(session.getCallId(), tag);
        }
        return tag;
    }

    /** "1" puts the call on hold, "0" takes it back (a re-INVITE in the dialog). */
    public final void sendHoldCall(String callID) throws ParseException, InvalidArgumentException, SipException, SdpException {
        SipSession session = currentSession;
        // Only in an answered call with a dialog; otherwise nothing is sent and the state stays.
        if (session == null || !session.isEstablished() || session.getDialog() == null) {
            return;
        }
        boolean hold = "1".equals(callID);
        Dialog dialog = session.getDialog();
        Request reInvite = dialog.createRequest(Request.INVITE);
        reInvite.addHeader(contactHeader());
        // The new SDP keeps the chosen format and says sendonly to hold, sendrecv to resume.
        reInvite.setContent(buildSdp(session, hold), headerFactory.createContentTypeHeader("application", "sdp"));
        ClientTransaction transaction = provider().getNewClientTransaction(reInvite);
        // The hold flag travels in function as "1" or "0", and pending.hold sends the answers to
        // onReInviteResponse.
        Pending pending = new Pending("INVITE", hold ? "1" : "0");
        pending.hold = true;
        transaction.setApplicationData(pending);
        dialog.sendRequest(transaction);
        // The sender follows the request at once, and the answer confirms or undoes it. HOLDING
        // and RETRIEVING last until that answer.
        RtpStreamSender.holdRtp = hold;
        setStatusChanged(hold ? SipManagerState.HOLDING : SipManagerState.RETRIEVING);
    }

    private void onReInviteResponse(SipSession session, Response response, ClientTransaction transaction) {
        int code = response.getStatusCode();
        // Provisional answers change nothing.
        if (code < 200) {
            return;
        }
        Pending pending = (Pending) transaction.getApplicationData();
        boolean hold = "1".equals(pending.function);
        try {
            // A 2xx is acknowledged and makes the request's hold flag the confirmed one. A failure
            // restores the sender and the state to the last confirmed hold. Both paths clear
            // holdRequested.
            if (code < 300) {
                Dialog dialog = transaction.getDialog();
                CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
                dialog.sendAck(dialog.createAck(cSeq.getSeqNumber()));
                onHold = hold;
                RtpStreamSender.holdRtp = hold;
                RtpStreamSender.holdRequested = false;
                setStatusChanged(hold ? SipManagerState.HOLD : SipManagerState.ESTABLISHED);
            } else {
                RtpStreamSender.holdRtp = onHold;
                RtpStreamSender.holdRequested = false;
                setStatusChanged(onHold ? SipManagerState.HOLD : SipManagerState.ESTABLISHED);
            }
        } catch (Exception e) {
            Log.e(TAG, "hold", e);
        }
    }

    /** Sends a DTMF digit in the call (INFO, application/dtmf-relay). */
    public final void sendDTMF(String digit) throws ParseException, InvalidArgumentException, SipException {
        SipSession session = currentSession;
        // Only in an answered call; a null digit is ignored.
        if (session == null || !session.isEstablished() || session.getDialog() == null || digit == null) {
            return;
        }
        Dialog dialog = session.getDialog();
        Request info = dialog.createRequest(Request.INFO);
        // A dtmf-relay body: the digit and a 160 ms duration, for example
        // "Signal=5\r\nDuration=160\r\n".
        info.setContent("Signal=" + digit + "\r\nDuration=160\r\n",
                headerFactory.createContentTypeHeader("application", "dtmf-relay"));
        dialog.sendRequest(provider().getNewClientTransaction(info));
    }

    // ------------------------------------------------------------------------------------------
    // media

    private synchronized void openRtpSocket() {
        // An open socket is kept, so an offer and the later media use one port. The profile's RTP
        // port, or the default relay port without a profile, is tried first, then any port. If
        // both fail the socket is null, the SDP carries port 0 and startRtp does nothing.
        if (rtpSocket != null && !rtpSocket.isClosed()) {
            return;
        }
        LocalSipProfile profile = HalfPriceService.localProfile;
        int port = profile != null ? profile.getLocalAudioRtpPort() : LocalSipProfile.DEFAULT_RELAY_RTP_PORT;
        try {
            rtpSocket = new DatagramSocket(new InetSocketAddress(localIp, port));
        } catch (SocketException e) {
            try {
                rtpSocket = new DatagramSocket(new InetSocketAddress(localIp, 0));
            } catch (SocketException e2) {
                Log.e(TAG, "rtp socket", e2);
                rtpSocket = null;
            }
        }
    }

    private List<SipAudioFormat> audioFormats() {
        // The profile's formats when it has any, else G726-32 (payload 2) and telephone-event
        // (101), both at 8000 Hz. The profile's own list is returned, not a copy.
        LocalSipProfile profile = HalfPriceService.localProfile;
        List<SipAudioFormat> formats = profile != null ? profile.getAudioFormats() : null;
        if (formats == null || formats.isEmpty()) {
            formats = new ArrayList<SipAudioFormat>();
            formats.add(new SipAudioFormat(2, "G726-32", 8000));
            formats.add(new SipAudioFormat(TELEPHONE_EVENT, "telephone-event", 8000));
        }
        return formats;
    }

    /** An SDP offer (session null) or the answer for the session's chosen format. */
    private String buildSdp(SipSession session, boolean hold) {
        int port = rtpSocket != null ? rtpSocket.getLocalPort() : 0;
        // The session id and version are both the current time in seconds.
        long id = System.currentTimeMillis() / 1000;
        StringBuilder formats = new StringBuilder();
        StringBuilder maps = new StringBuilder();
        for (SipAudioFormat format : audioFormats()) {
            // An offer lists every format; an answer or re-INVITE lists only the chosen payload
            // plus telephone-event. Example: formats 2 and 101 with payload 2 chosen give "m=audio
            // <port> RTP/AVP 2 101" and two rtpmap lines.
            boolean chosen = session == null || format.getPayloadType() == session.getPayloadType()
                    || format.getPayloadType() == TELEPHONE_EVENT;
            if (!chosen) {
                continue;
            }
            formats.append(' ').append(format.getPayloadType());
            maps.append("a=rtpmap:").append(format.getPayloadType()).append(' ').append(format.getRtpMap()).append("\r\n");
        }
        // The origin and connection use the bound address as IPv4. The last line is sendonly on
        // hold, else sendrecv.
        return "v=0\r\n"
                + "o=" + localUser() + " " + id + " " + id + " IN IP4 " + localIp + "\r\n"
                + "s=-\r\n"
                + "c=IN IP4 " + localIp + "\r\n"
                + "t=0 0\r\n"
                + "m=audio " + port + " RTP/AVP" + formats + "\r\n"
                + maps
                + (hold ? "a=sendonly\r\n" : "a=sendrecv\r\n");
    }

    /** Reads the remote media address and picks the first format both sides have. */
    private void applyRemoteSdp(SipSession session, byte[] content) throws SdpException {
        // Without SDP the session keeps its address and format.
        if (content == null || content.length == 0) {
            return;
        }
        // Decoded with the platform charset.
        SessionDescription sdp = SdpFactory.getInstance().createSessionDescription(new String(content));
        String host = null;
        Connection connection = sdp.getConnection();
        if (connection != null) {
            host = connection.getAddress();
        }
        // Only the first audio media line is read, since the loop returns after it. A media-level
        // connection overrides the session-level one.
        Vector<?> media = sdp.getMediaDescriptions(false);
        if (media == null) {
            return;
        }
        for (Object item : media) {
            MediaDescription description = (MediaDescription) item;
            if (!"audio".equalsIgnoreCase(description.getMedia().getMediaType())) {
                continue;
            }
            if (description.getConnection() != null) {
                host = description.getConnection().getAddress();
            }
            int port = description.getMedia().getMediaPort();
            // The remote address is stored even when no format matches below.
            session.setRemoteRtp(host, port);
            Vector<?> offered = description.getMedia().getMediaFormats(false);
            if (offered != null) {
                // The remote side's order decides. The first remote format that is numeric, is not
                // telephone-event, is in the local list and can be encoded wins. Example: remote 0
                // 8 2 101 with local 2 and 101 picks 2. With no match the payload type stays as it
                // was.
                for (Object formatItem : offered) {
                    int payloadType;
                    try {
                        payloadType = Integer.parseInt(formatItem.toString().trim());
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    if (payloadType == TELEPHONE_EVENT) {
                        continue;
                    }
                    for (SipAudioFormat own : audioFormats()) {
                        if (own.getPayloadType() == payloadType && RtpStreamSender.canEncode(payloadType)) {
                            session.setPayloadType(payloadType);
                            return;
                        }
                    }
                }
            }
            return;
        }
    }

    private synchronized void startRtp(SipSession session) {
        // Needs the socket and a remote address and port; otherwise no media run. Old streams stop
        // first. Sender and receiver share the one socket, so media leave from and arrive at the
        // port the SDP announced.
        if (rtpSocket == null || session.getRemoteRtpHost() == null || session.getRemoteRtpPort() <= 0) {
            return;
        }
        stopStreams();
        RtpStreamSender.sending = true;
        rtpReceiver = new RtpStreamReceiver(rtpSocket, session.getPayloadType());
        rtpSender = new RtpStreamSender(rtpSocket, session.getRemoteRtpHost(), session.getRemoteRtpPort(),
                session.getPayloadType());
        rtpReceiver.start();
        rtpSender.start();
    }

    /**
     * Halts the stream threads but keeps the socket, so startRtp can restart them on it.
     */
    private synchronized void stopStreams() {
        if (rtpSender != null) {
            rtpSender.halt();
        }
        if (rtpReceiver != null) {
            rtpReceiver.halt();
        }
    }

    private synchronized void stopRtp() {
        // sending drops first so the sender's loop can stop. Closing the socket also ends a
        // receive blocked on it. A second call finds the socket null and only sets the flags.
        RtpStreamSender.sending = false;
        stopStreams();
        if (rtpSocket != null) {
            rtpSocket.close();
            rtpSocket = null;
        }
        RtpStreamSender.released = true;
    }

    // ------------------------------------------------------------------------------------------
    // messages

    public final void sendSms(SipContact contact, String rawMessage, String uuid, boolean isEncrypted)
            throws ParseException, InvalidArgumentException, SipException {
        // The SMS travels as a MESSAGE whose Function carries the id and the encryption flag (see
        // sendMessage).
        sendMessage(contact, Function.SMS, uuid, isEncrypted, rawMessage);
    }

    public final void sendBroadcastSms(List<SipContact> receivers, String prefix, String rawMessage, String uuid,
                                       boolean isEncrypted) throws ParseException, InvalidArgumentException, SipException {
        // One MESSAGE per receiver, all with the same id. The prefix is added to numbers that do
        // not start with it: prefix 12 turns 345 into 12345 and leaves 12345 unchanged.
        for (SipContact receiver : receivers) {
            String number = receiver.getSipUserName();
            if (prefix != null && prefix.length() > 0 && !number.startsWith(prefix)) {
                number = prefix + number;
            }
            sendMessage(new SipContact(number, receiver.getSipDomain(), true), Function.BROADCAST_SMS, uuid,
                    isEncrypted, rawMessage);
        }
    }

    public final void sendSmsReceivedNotification(SipContact contact, String body, SipRequestState requestState)
            throws ParseException, InvalidArgumentException, SipException {
        // The function is the given state's name, or the plain notification name; no id or
        // encryption flag is added.
        sendMessage(contact, requestState != null ? requestState.name() : Function.SMS_RECEIVED_NOTIFICATION,
                null, false, body);
    }

    public final void sendSmsReadNotification(SipContact contact, String body, SipRequestState requestState)
            throws ParseException, InvalidArgumentException, SipException {
        sendMessage(contact, requestState != null ? requestState.name() : Function.SMS_READ_NOTIFICATION,
                null, false, body);
    }

    private void sendMessage(SipContact contact, String function, String uuid, boolean encrypted, String body)
            throws ParseException, InvalidArgumentException, SipException {
        SipURI target = contactUri(contact);
        Request message = newRequest(Request.MESSAGE, target, addressFactory.createAddress(target), null, 1);
        // The Function value is the name, then ";id=" with the id, then ";enc=1" when encrypted,
        // e.g. <name>;id=abc;enc=1; onMessage reads this form. The Pending keeps the bare name, so
        // onFunctionResponse can match SMS and BROADCAST_SMS.
        StringBuilder value = new StringBuilder(function);
        if (uuid != null && uuid.length() > 0) {
            value.append(";id=").append(uuid);
        }
        if (encrypted) {
            value.append(";enc=1");
        }
        message.addHeader(new Function(value.toString()));
        message.setContent(body != null ? body : "", headerFactory.createContentTypeHeader("text", "plain"));
        send(message, new Pending("MESSAGE", function));
    }

    // ------------------------------------------------------------------------------------------
    // server functions

    /** A MESSAGE to the server naming the function; the answer comes back in the response. */
    private ClientTransaction sendFunction(String function, String body, Pending pending)
            throws ParseException, InvalidArgumentException, SipException {
        // Functions go to sip:domain, the server's own address, and onFunctionResponse reads the
        // answer in the MESSAGE response. A Pending passed in, as for ROOM, replaces the default
        // FUNCTION record.
        SipURI target = serverUri();
        Request message = newRequest(Request.MESSAGE, target, addressFactory.createAddress(target), null, 1);
        message.addHeader(new Function(function));
        message.setContent(body != null ? body : "", headerFactory.createContentTypeHeader("text", "plain"));
        return send(message, pending != null ? pending : new Pending("FUNCTION", function));
    }

    private String json(Object value) {
        // Gson JSON of the value; null sends an empty body.
        return value != null ? gson.toJson(value) : "";
    }

    /**
     * This sender and the five after it pass the caller's text body under the function name the
     * caller gives.
     */
    public final void sendCallHCSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    public final void sendSMSHCSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    public final void sendMMSHCSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    public final void sendCallABSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    public final void sendSMSABSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    public final void sendMMSAbSettings(String data, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, data, null);
    }

    /**
     * The three exception senders serialise the given object with Gson (see json).
     */
    public final void sendCallAbExSettings(Object callAbroadException, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, json(callAbroadException), null);
    }

    public final void sendSMSAbExSettings(Object smsAbroadException, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, json(smsAbroadException), null);
    }

    public final void sendMMSAbExSettings(Object mmsAbroadException, String function) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(function, json(mmsAbroadException), null);
    }

    public final void sendSecureMMSettings(String secureMmsOpts) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(Function.SET_SECURE_MMS, secureMmsOpts, null);
    }

    public final void setCallForwarding(String number) throws ParseException, InvalidArgumentException, SipException {
        // A null number goes out as an empty body.
        sendFunction(Function.SET_CALL_FORWARDING, number != null ? number : "", null);
    }

    public final void sendBlockCaller(Object blockCaller) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(Function.BLOCK_CALLER, json(blockCaller), null);
    }

    public final void sendVoucherTopUp(String voucherCode) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(Function.VOUCHER_TOP_UP, voucherCode, null);
    }

    public final void sendCardTopUp(Object cardDetails) throws ParseException, InvalidArgumentException, SipException {
        sendFunction(Function.CARD_TOP_UP, json(cardDetails), null);
    }

    public final void sendMandatoryData(Object model) throws ParseException, InvalidArgumentException, SdpException, SipException {
        sendFunction(Function.SET_MANDATORY_DATA, json(model), null);
    }

    public final void sendGetMandatoryData() throws ParseException, InvalidArgumentException, SdpException, SipException {
        sendFunction(Function.GET_MANDATORY_DATA, "", null);
    }

    public final void sendStateReset() throws ParseException, InvalidArgumentException, SdpException, SipException {
        sendFunction(Function.STATE_RESET, "", null);
    }

    public final void sendChangeMSISDNRequest(SipRequestState reason) throws ParseException, InvalidArgumentException, SipException {
        // The body is a REASON line with the state name (empty without one), then the profile
        // lines, e.g. "REASON=X\nIMSI=...\nMSISDN=...\nUSER=...\n".
        sendFunction(Function.CHANGE_MSISDN, "REASON=" + (reason != null ? reason.name() : "") + "\n" + profileBody(null), null);
    }

    /** A sign-up request to the sign-up service (the contact), naming the step. */
    public final void sendSignUpMesage(SipContact contact, SipRequestState reason, String number)
            throws ParseException, InvalidArgumentException, SdpException, SipException {
        // Unlike the other functions, this MESSAGE goes to the given contact rather than the
        // domain, and that contact becomes currentContact. Without a reason the step is
        // SIGN_UP_GET_CODE.
        currentContact = contact;
        SipURI target = contactUri(contact);
        Request message = newRequest(Request.MESSAGE, target, addressFactory.createAddress(target), null, 1);
        String function = reason != null ? reason.name() : SipRequestState.SIGN_UP_GET_CODE.name();
        message.addHeader(new Function(function));
        message.setContent(profileBody(number), headerFactory.createContentTypeHeader("text", "plain"));
        send(message, new Pending("FUNCTION", function));
    }

    private String profileBody(String number) {
        LocalSipProfile profile = HalfPriceService.localProfile;
        // Builds key=value lines in the form parseBody reads. With no profile it sends only a
        // NUMBER line, or nothing.
        StringBuilder body = new StringBuilder();
        if (profile != null) {
            body.append("IMSI=").append(nonNull(profile.getImsi())).append('\n');
            body.append("MSISDN=").append(nonNull(profile.getMSISDN())).append('\n');
            body.append("USER=").append(nonNull(profile.getUserName())).append('\n');
        }
        if (number != null) {
            body.append("NUMBER=").append(number).append('\n');
        }
        return body.toString();
    }

    private static String nonNull(String value) {
        return value != null ? value : "";
    }

    public final void sendRoomHttpRequest(Room roomInfo, String method, RoomResponseListener listener)
            throws ParseException, InvalidArgumentException, SipException {
        // The JSON body is {"method": ..., "room": ...}, and a null room is written as JSON null.
        // The listener travels in the Pending, so the answer or a timeout reaches it.
        JsonObject body = new JsonObject();
        body.addProperty("method", method);
        body.add("room", roomInfo != null ? gson.toJsonTree(roomInfo) : null);
        Pending pending = new Pending("ROOM", Function.ROOM);
        pending.roomListener = listener;
        sendFunction(Function.ROOM, body.toString(), pending);
    }

    /**
     * The sign-up web service hands back the same answer the SIP server would give: a state name
     * and its values ("STATE=...", "KEY=...", one per line or separated by ';').
     */
    public final void processGetCodeServerResponse(String body) {
        // Runs on the calling thread; only the state change is posted.
        Map<String, String> values = parseBody(body);
        SipManagerState named = null;
        String stateName = values.get("STATE");
        // A body with no '=' at all is taken as the state name itself, for example "X" instead of
        // "STATE=X".
        if (stateName == null && body != null && !body.contains("=")) {
            stateName = body.trim();
        }
        if (stateName != null) {
            // An unknown name gives no state, but the values are still stored.
            named = stateOf(stateName);
        }
        // Values are stored first, so listeners of the new state already see, for example, the new
        // key.
        applyValues(values);
        if (named != null) {
            setStatusChanged(named);
        }
    }

    private void onFunctionResponse(Pending pending, Response response) {
        // Handles every MESSAGE answer. Provisional ones are ignored, and every final one is kept
        // as the last response, even the answer to a person-to-person message.
        int code = response.getStatusCode();
        if (code < 200) {
            return;
        }
        lastResponseCode = code;
        lastResponseReason = response.getReasonPhrase();
        byte[] raw = response.getRawContent();
        String body = raw != null ? new String(raw) : "";
        // Room answers go only to their listener, on the main thread: the room parsed from a 2xx
        // body, else null for a failure or an empty or unreadable body.
        if ("ROOM".equals(pending.kind)) {
            final RoomResponseListener listener = pending.roomListener;
            Room room = null;
            if (code < 300 && body.length() > 0) {
                try {
                    room = gson.fromJson(body, Room.class);
                } catch (RuntimeException e) {
                    Log.e(TAG, "room", e);
                }
            }
            final Room result = room;
            if (listener != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.handleResponse(result);
                    }
                });
            }
            return;
        }
        // Answers to person-to-person messages only matter when a single or broadcast SMS fails;
        // successes and notification answers change nothing.
        if ("MESSAGE".equals(pending.kind)) {
            if (code >= 300 && Function.SMS.equals(pending.function)) {
                setStatusChanged(SipManagerState.SMS_SENDING_FAILED);
            } else if (code >= 300 && Function.BROADCAST_SMS.equals(pending.function)) {
                setStatusChanged(SipManagerState.SMS_SENDING_FAILED_GROUP);
            }
            return;
        }
        // Anything else is a server function: the body values are stored, then the named state
        // decides what follows.
        applyValues(parseBody(body));
        SipManagerState named = namedState(response);
        final HalfPriceService service = halfPriceService;
        // Top-up and mandatory-data successes go to the service instead of the listeners. Without
        // a service they fall through and reach the listeners as ordinary states.
        if (named == SipManagerState.VOUCHER_TOP_UP_SUCCESSFUL && service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.showVoucherTopUpSuccess();
                }
            });
        } else if (named == SipManagerState.CARD_TOP_UP_SUCCESSFUL && service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.showCardTopUpSuccess();
                }
            });
        } else if (named == SipManagerState.MANDATORY_SUCCESSFUL && service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.notifySignUpMandatorySuccess();
                }
            });
        } else if (named != null && named.name().startsWith("MY_INFO") && service != null) {
            // My info's answers reach the main screen, the data asked for with them; the SIP state
            // stays as it is
            final String[] info = named == SipManagerState.MY_INFO ? myInfo(body) : null;
            // an answer with no data is an error to My info
            final SipManagerState answer = named == SipManagerState.MY_INFO && info == null ? SipManagerState.MY_INFO_ERROR : named;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.showMyInfoState(answer, info);
                }
            });
        } else if (named != null) {
            setStatusChanged(named);
        } else if (code >= 300 && service != null) {
            final String text = body.length() > 0 ? body : response.getReasonPhrase();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.showMessagePopUp(text);
                }
            });
        }
    }

    /**
     * The data sent with SET_MANDATORY_DATA as My info keeps it: names, e-mail, country, expiry. The
     * answer carries no expiry, so the one the phone keeps goes on as it is; null for an empty answer.
     */
    private String[] myInfo(String body) {
        // Gson returns null for an empty body, so this returns null and the caller reports
        // MY_INFO_ERROR. The array order is first name, last name, e-mail, country, then the
        // stored expiry.
        MandatoryDataModel data = gson.fromJson(body, MandatoryDataModel.class);
        if (data == null) {
            return null;
        }
        return new String[]{data.firstName, data.lastName, data.email, data.country, Prefs.getString2("EXPIRATION", "")};
    }

    /** The state a response names in its Function header, if it names one. */
    private static SipManagerState namedState(javax.sip.message.Message message) {
        // Parameters after ';' in the header value are dropped by stateOf.
        String function = Function.getFunction(message);
        return function != null ? stateOf(function) : null;
    }

    private static SipManagerState stateOf(String name) {
        if (name == null) {
            return null;
        }
        // Strips parameters and spaces, then needs an exact, case-sensitive enum name: "X;id=7" is
        // looked up as "X". An unknown or null name gives null.
        int semicolon = name.indexOf(';');
        String plain = (semicolon >= 0 ? name.substring(0, semicolon) : name).trim();
        try {
            return SipManagerState.valueOf(plain);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Map<String, String> parseBody(String body) {
        Map<String, String> values = new HashMap<String, String>();
        if (body == null) {
            return values;
        }
        // Splits on newlines and ';'. Keys are trimmed and upper-cased and values trimmed, so "\r"
        // endings drop. A part without '=', or starting with it, is skipped; a value keeps any
        // later '='; a repeated key keeps its last value. Example: "key = abc;MASTER_URLS=u1,u2"
        // gives KEY=abc and MASTER_URLS=u1,u2. A ';' always splits, so no value can contain one.
        for (String line : body.split("[\\n;]")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                values.put(line.substring(0, equals).trim().toUpperCase(), line.substring(equals + 1).trim());
            }
        }
        return values;
    }

    private void applyBody(javax.sip.message.Message message) {
        // Decoded with the platform charset; an empty body changes nothing.
        byte[] raw = message.getRawContent();
        if (raw != null && raw.length > 0) {
            applyValues(parseBody(new String(raw)));
        }
    }

    /**
     * Values the server hands out with an answer: the sign-up key, the Moods file store, the
     * latest version and service status, the user's sticker category, the keepalive and the card
     * payment page.
     */
    private void applyValues(Map<String, String> values) {
        // Each key is handled on its own, and a missing key leaves its value as it is.
        String newKey = values.get("KEY");
        // An empty KEY keeps the old key.
        if (newKey != null && newKey.length() > 0) {
            key = newKey;
        }
        String masterUrls = values.get("MASTER_URLS");
        // A comma list. Blank items drop, so an empty value empties the list.
        if (masterUrls != null) {
            List<String> urls = new ArrayList<String>();
            for (String url : masterUrls.split(",")) {
                if (url.trim().length() > 0) {
                    urls.add(url.trim());
                }
            }
            moodsSipProfile.setMasterUrls(urls);
        }
        String latestVersion = values.get("LATEST_VERSION");
        // A version is stored and announced only when it differs from the stored one, and the
        // broadcast is limited to this app's package.
        if (latestVersion != null && !latestVersion.equals(Common.getInstance().getLatestVersion())) {
            Common.getInstance().setLatestVersion(latestVersion);
            // a version not known before is checked now, as the six-hourly update alarm checks it
            VoopeeApplication.getAppContext().sendBroadcast(new Intent("ph.privivex.nce.software.update")
                    .setPackage(VoopeeApplication.getAppContext().getPackageName()));
        }
        if (values.containsKey("SERVICE_STATUS")) {
            // "0" means 0; any other value, including an empty one, means 1.
            Common.getInstance().setServiceStatus("0".equals(values.get("SERVICE_STATUS")) ? 0 : 1);
        }
        final String stickerCategory = values.get("STICKER_CATEGORY");
        final HalfPriceService service = halfPriceService;
        if (stickerCategory != null && service != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    service.updateStickers(stickerCategory);
                }
            });
        }
        // Taken as milliseconds exactly as sent, without the scaling applied to the REGISTER
        // expiry. A bad number is logged and the old value kept.
        String keepAlive = values.get("KEEPALIVE");
        if (keepAlive != null) {
            try {
                tcpKeepaliveTimeout = Long.parseLong(keepAlive);
            } catch (NumberFormatException e) {
                Log.e(TAG, "keepalive " + keepAlive);
            }
        }
        String creditCardUrl = values.get("CREDIT_CARD_URL");
        // Dropped when there is no profile to hold it.
        if (creditCardUrl != null && HalfPriceService.localProfile != null) {
            HalfPriceService.localProfile.setCreditCardURL(creditCardUrl);
        }
    }

    // ------------------------------------------------------------------------------------------
    // presence

    /** SUBSCRIBE to the presence of each contact; the server NOTIFYs what they published. */
    public final void sendSubscribe(List<String> contacts) throws ParseException, InvalidArgumentException, SipException {
        if (contacts == null) {
            return;
        }
        for (String contact : contacts) {
            if (contact == null || contact.length() == 0) {
                continue;
            }
            // Spaces, brackets, dots, slashes and hyphens are stripped, so "+1 (234) 567-89"
            // becomes "+123456789". SipContact also drops a sip: prefix and any @domain.
            SipURI target = contactUri(new SipContact(contact.replaceAll("[\\s()./-]", ""), domain(), true));
            Request subscribe = newRequest(Request.SUBSCRIBE, target, addressFactory.createAddress(target), null, 1);
            subscribe.addHeader(headerFactory.createEventHeader("presence"));
            // Each subscription asks for NOTIFY_EXPIRES (3600 s).
            subscribe.addHeader(headerFactory.createExpiresHeader(SettingsProvider.NOTIFY_EXPIRES));
            // The Call-ID is filed before sending, so even a NOTIFY that arrives before the 200 is
            // known as the first one.
            subscribeCallIds.add(((CallIdHeader) subscribe.getHeader(CallIdHeader.NAME)).getCallId());
            send(subscribe, new Pending("SUBSCRIBE", null));
        }
    }

    /**
     * Asks the presence web service about the contacts instead; reset asks for the whole state
     * again.
     */
    public final void sendSubscribeViaWS(List<String> contacts, boolean reset) throws ParseException {
        PresenceWSClient.subscribe(contacts, reset);
    }

    /** PUBLISH the own presence (open while startPublish, closed otherwise) and the own photo. */
    public final void sendPublish(boolean startPublish) throws ParseException, InvalidArgumentException, SipException {
        Address aor = localAddress();
        // The request URI and To are our own address of record.
        Request publish = newRequest(Request.PUBLISH, aor.getURI(), aor, null, 1);
        publish.addHeader(headerFactory.createEventHeader("presence"));
        // The expiry is 3600 s while open; 0 ends the publication.
        publish.addHeader(headerFactory.createExpiresHeader(startPublish ? SettingsProvider.NOTIFY_EXPIRES : 0));
        LocalSipProfile profile = HalfPriceService.localProfile;
        // Three key=value lines; a missing name or photo path goes out empty.
        String body = "STATUS=" + (startPublish ? "open" : "closed") + "\n"
                + "NAME=" + (profile != null ? nonNull(profile.getDisplayName()) : "") + "\n"
                + "PHOTO=" + nonNull(Common.getAvatarPath()) + "\n";
        publish.setContent(body, headerFactory.createContentTypeHeader("text", "plain"));
        send(publish, new Pending("PUBLISH", null));
    }

    // ------------------------------------------------------------------------------------------
    // SipListener

    @Override
    public void processRequest(RequestEvent requestEvent) {
        // Stack threads call this for each incoming request. ACK gets no answer, as SIP requires.
        // Methods not handled here, such as OPTIONS, INFO or SUBSCRIBE, get 200 and nothing else.
        // An exception is only logged.
        Request request = requestEvent.getRequest();
        String method = request.getMethod();
        try {
            if (Request.INVITE.equals(method)) {
                onInvite(requestEvent);
            } else if (Request.ACK.equals(method)) {
                onAck(request);
            } else if (Request.BYE.equals(method)) {
                onBye(requestEvent);
            } else if (Request.CANCEL.equals(method)) {
                onCancel(requestEvent);
            } else if (Request.MESSAGE.equals(method)) {
                onMessage(requestEvent);
            } else if (Request.NOTIFY.equals(method)) {
                onNotify(requestEvent);
            } else {
                respond(requestEvent, Response.OK);
            }
        } catch (Exception e) {
            Log.e(TAG, "processRequest " + method, e);
        }
    }

    private ServerTransaction serverTransaction(RequestEvent event) throws SipException {
        // Uses the stack's server transaction when the event has one; otherwise a new one is made
        // for the request.
        ServerTransaction transaction = event.getServerTransaction();
        if (transaction == null) {
            transaction = provider().getNewServerTransaction(event.getRequest());
        }
        return transaction;
    }

    private void respond(RequestEvent event, int code) throws SipException, InvalidArgumentException, ParseException {
        // A bare answer with no To tag and no body.
        Response response = messageFactory.createResponse(code, event.getRequest());
        serverTransaction(event).sendResponse(response);
    }

    private static String userOf(javax.sip.header.HeaderAddress header) {
        // The user part of a SIP address, or its host when it has none (the server's own
        // messages), or the whole URI for other schemes such as tel:.
        URI uri = header.getAddress().getURI();
        if (uri instanceof SipURI) {
            String user = ((SipURI) uri).getUser();
            return user != null ? user : ((SipURI) uri).getHost();
        }
        return uri.toString();
    }

    private void onInvite(RequestEvent event) throws SipException, InvalidArgumentException, ParseException, SdpException {
        Request request = event.getRequest();
        // Both a new call and a re-INVITE in the current one arrive here; the Call-ID tells them
        // apart.
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        SipSession session = currentSession;
        if (session != null && session.getCallId().equals(callId)) {
            // re-INVITE in the call: hold or resume from the other side
            ServerTransaction transaction = serverTransaction(event);
            String sdp = request.getRawContent() != null ? new String(request.getRawContent()) : "";
            // The peer holds us when its new offer is sendonly or inactive. Our answer stays
            // sendrecv, and RtpStreamSender's hold flag is not touched.
            boolean held = sdp.contains("a=sendonly") || sdp.contains("a=inactive");
            Response ok = messageFactory.createResponse(Response.OK, request);
            ok.addHeader(contactHeader());
            ok.setContent(buildSdp(session, false), headerFactory.createContentTypeHeader("application", "sdp"));
            transaction.sendResponse(ok);
            setStatusChanged(held ? SipManagerState.HOLD : SipManagerState.ESTABLISHED);
            return;
        }
        ServerTransaction transaction = serverTransaction(event);
        // A second call while one is live is turned away with 486.
        if (session != null && !session.isTerminated()) {
            transaction.sendResponse(messageFactory.createResponse(Response.BUSY_HERE, request));
            return;
        }
        // The caller's user part names the session and, at our domain, becomes the current
        // contact.
        String caller = userOf((FromHeader) request.getHeader(FromHeader.NAME));
        SipSession incoming = new SipSession(true, caller, callId);
        incoming.setInviteServerTransaction(transaction);
        incoming.setInviteRequest(request);
        currentContact = new SipContact(caller, domain(), true);
        cancelCallReceived = false;
        isBParty = true;
        onHold = false;
        setSession(incoming);
        // The 180 carries the tag that the 200, 603 or 487 will repeat, plus the Contact for later
        // requests. The dialog exists only after this tagged answer, so it is read afterwards.
        Response ringing = messageFactory.createResponse(Response.RINGING, request);
        ((ToHeader) ringing.getHeader(ToHeader.NAME)).setTag(dialogTag(incoming));
        ringing.addHeader(contactHeader());
        transaction.sendResponse(ringing);
        incoming.setDialog(transaction.getDialog());
        // The offer stays in the kept INVITE until acceptCall reads it.
        setStatusChanged(SipManagerState.INCOMING);
    }

    private void onAck(Request request) {
        SipSession session = currentSession;
        String callId = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
        // Only the ACK to our 200 for the answered incoming call turns ANSWERED into ESTABLISHED.
        // ACKs for other calls, for re-INVITE answers, or arriving later change nothing.
        if (session != null && session.isIncoming() && session.getCallId().equals(callId)
                && session.isEstablished() && state == SipManagerState.ANSWERED) {
            setStatusChanged(SipManagerState.ESTABLISHED);
        }
    }

    private void onBye(RequestEvent event) throws SipException, InvalidArgumentException, ParseException {
        // Any BYE gets 200 first. The call ends only when the BYE is for the current call and that
        // call is not yet over, so a repeated BYE sets BYE once.
        respond(event, Response.OK);
        SipSession session = currentSession;
        String callId = ((CallIdHeader) event.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        if (session != null && session.getCallId().equals(callId) && !session.isTerminated()) {
            session.setTerminated(true);
            stopRtp();
            setStatusChanged(SipManagerState.BYE);
        }
    }

    private void onCancel(RequestEvent event) throws SipException, InvalidArgumentException, ParseException {
        // The CANCEL itself gets 200. The INVITE it cancels then gets 487 with the call's To tag,
        // as RFC 3261 asks, but only while our call is incoming, ringing and not over.
        respond(event, Response.OK);
        SipSession session = currentSession;
        String callId = ((CallIdHeader) event.getRequest().getHeader(CallIdHeader.NAME)).getCallId();
        if (session != null && session.isIncoming() && session.getCallId().equals(callId)
                && !session.isEstablished() && !session.isTerminated()) {
            Response terminated = messageFactory.createResponse(Response.REQUEST_TERMINATED, session.getInviteRequest());
            ((ToHeader) terminated.getHeader(ToHeader.NAME)).setTag(dialogTag(session));
            session.getInviteServerTransaction().sendResponse(terminated);
            session.setTerminated(true);
            cancelCallReceived = true;
            setStatusChanged(SipManagerState.CANCEL);
        }
    }

    /**
     * Stores a received message and hands it to the service. A group message comes as
     * "VOOPEEGROUP:<groupId>:<text>" (NCESMSServiceImpl.sendGroupMessage); its group id goes to
     * the service as the payload the open conversation is matched by.
     */
    private static void storeReceivedMessage(HalfPriceService service, String sender, String body) {
        String groupId = null;
        String text = body;
        // The group id ends at the first ':' after the prefix and its colon. So a body of the
        // prefix then "g42:hi:there" gives group g42 and text "hi:there", while the prefix then
        // ":hi" gives an empty group id. A body that does not start with the prefix is plain text,
        // whatever colons it has.
        int end = body.indexOf(':', "VOOPEEGROUP:".length());
        if (body.startsWith("VOOPEEGROUP:") && end > 0) {
            groupId = body.substring("VOOPEEGROUP:".length(), end);
            text = body.substring(end + 1);
        }
        // A known thread gives its group name to the stored message; a plain message looks up no
        // thread.
        MessageThread thread = groupId == null ? null : NCEMessageServiceImpl.findThread(null, groupId);
        NCESMSServiceImpl.getInstance().insertReceivedMessage("", sender, groupId, text, 0,
                thread != null && thread.groupName != null ? thread.groupName.toString() : null);
        if (groupId != null && thread == null) {
            // the group's thread is made from this message: its members come with the room, asked for on opening
            NCEMessageServiceImpl.getInstance().setRejoinPending(groupId);
        }
        // Plain and group messages take different service calls, and the group id goes in as both
        // of the last two arguments.
        if (groupId == null) {
            service.onMessageReceived(sender, text);
        } else {
            service.doMessageReceived(sender, text, false, 0, groupId, groupId);
        }
    }

    private void onMessage(RequestEvent event) throws SipException, InvalidArgumentException, ParseException {
        Request request = event.getRequest();
        // Answers 200 before reading, so the sender's transaction ends whatever happens below.
        respond(event, Response.OK);
        final String sender = userOf((FromHeader) request.getHeader(FromHeader.NAME));
        final String body = request.getRawContent() != null ? new String(request.getRawContent()) : "";
        String function = Function.getFunction(request);
        String name = function;
        String id = null;
        // The name is the part of the Function before the first ';', and an id= parameter gives
        // the message id. Other parameters, such as enc, are not read here.
        if (function != null && function.indexOf(';') >= 0) {
            name = function.substring(0, function.indexOf(';'));
            for (String param : function.substring(function.indexOf(';') + 1).split(";")) {
                if (param.startsWith("id=")) {
                    id = param.substring(3);
                }
            }
        }
        final HalfPriceService service = halfPriceService;
        // A MESSAGE with no Function, or with SMS or BROADCAST_SMS, is a text message. It is
        // stored and reported on the main thread, and a received notice goes back when it has an
        // id. Without a service it is answered but not stored.
        if (name == null || Function.SMS.equals(name) || Function.BROADCAST_SMS.equals(name)) {
            final String messageId = id;
            if (service != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        storeReceivedMessage(service, sender, body);
                        if (messageId != null) {
                            service.sendSmsReceived(new SipContact(sender, domain(), true), messageId,
                                    SipRequestState.SMS_RECEIVED_NOTIFICATION);
                        }
                    }
                });
            }
            return;
        }
        if (Function.NEWS.equals(name)) {
            // Parsed on the stack thread; unreadable news posts nothing.
            final String[][] news = newsOf(body);
            if (service != null && news != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        service.updateNews(news[0], news[1], news[2], news[3], news[4], news[5]);
                    }
                });
            }
            return;
        }
        if (Function.BANNERS.equals(name)) {
            // Banner images are downloaded, so this runs on its own thread rather than the stack's
            // or the main one.
            if (service != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateBanners(service, body);
                    }
                }, "BannerDownloadThread").start();
            }
            return;
        }
        if (Function.ROOM.equals(name)) {
            // a room another member changed
            final Room room = gson.fromJson(body, Room.class);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NCEMessageServiceImpl.getInstance().insertRoomEvent(room);
                }
            });
            return;
        }
        URI from = ((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI();
        if (!(from instanceof SipURI) || ((SipURI) from).getUser() != null) {
            // only the server's own messages (from its address, no user) set its values and states
            return;
        }
        // Server states use the plain name, and the values are stored before the state is set.
        SipManagerState named = stateOf(name);
        applyValues(parseBody(body));
        if (named != null) {
            setStatusChanged(named);
        }
    }

    /** The pushed news items (a JSON array of {title, desc, url, expiry, action, read}) as the service's six parallel arrays. */
    private static String[][] newsOf(String body) {
        try {
            org.json.JSONArray items = new org.json.JSONArray(body);
            String[] keys = {"title", "desc", "url", "expiry", "action", "read"};
            // Rows are fields and columns are items: with two items, news[0] holds both titles and
            // news[5] both read flags, and a missing field is "". An item that is not an object
            // fails the whole parse, which then returns null.
            String[][] news = new String[keys.length][items.length()];
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                for (int k = 0; k < keys.length; k++) {
                    news[k][i] = item.optString(keys[k], "");
                }
            }
            return news;
        } catch (org.json.JSONException e) {
            Log.e(TAG, "news", e);
            return null;
        }
    }

    /**
     * The pushed banners (a JSON array of {oldUrl, url, expiry, title, desc, action}) go to the
     * service one by one, each new image first fetched into the banners folder the screen reads.
     */
    private static void updateBanners(HalfPriceService service, String body) {
        try {
            org.json.JSONArray items = new org.json.JSONArray(body);
            for (int i = 0; i < items.length(); i++) {
                org.json.JSONObject item = items.getJSONObject(i);
                String url = item.optString("url", "");
                // Deleted items and items without a URL are not fetched, but are still reported
                // with their fields as given.
                if (!"delete".equals(item.optString("action")) && url.length() > 0) {
                    File file = new File(NCEFileUtility.getBannerFilePath(url));
                    file.getParentFile().mkdirs();
                    // The whole image is written before the service hears of it, and the service
                    // is called on this download thread.
                    InputStream in = new URL(url).openStream();
                    try {
                        OutputStream out = new FileOutputStream(file);
                        try {
                            byte[] buffer = new byte[8192];
                            for (int count; (count = in.read(buffer)) != -1; ) {
                                out.write(buffer, 0, count);
                            }
                        } finally {
                            out.close();
                        }
                    } finally {
                        in.close();
                    }
                }
                service.updateBanners(item.optString("oldUrl", ""), url, item.optLong("expiry"), item.optString("title", ""),
                        item.optString("desc", ""), item.optString("action", ""));
            }
        } catch (org.json.JSONException | IOException e) {
            Log.e(TAG, "banners", e);
        }
    }

    private void onNotify(RequestEvent event) throws SipException, InvalidArgumentException, ParseException {
        Request request = event.getRequest();
        respond(event, Response.OK);
        // 200 goes out first. Removing the Call-ID both tests and clears it, so only the first
        // NOTIFY of each SUBSCRIBE is flagged as the subscribe body, and a second NOTIFY on that
        // Call-ID gets false. A NOTIFY without a body uses up the flag too.
        boolean isSubscribeBody = subscribeCallIds.remove(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
        byte[] raw = request.getRawContent();
        if (raw == null || raw.length == 0) {
            return;
        }
        // The body, read as UTF-8, goes to the presence sync job under job id 2. An
        // IllegalStateException from enqueueing is only logged.
        Intent intent = new Intent(VoopeeApplication.getAppContext(), NCEPresenceSync.class);
        intent.setAction("ph.privivex.nce.ACTION_PRESENCE");
        intent.putExtra("presence", new String(raw, Charset.forName("UTF-8")));
        intent.putExtra("isSubscribeBody", isSubscribeBody);
        try {
            JobIntentService.enqueueWork(VoopeeApplication.getAppContext(), NCEPresenceSync.class, 2, intent);
        } catch (IllegalStateException e) {
            Log.e(TAG, "presence", e);
        }
    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        Response response = responseEvent.getResponse();
        ClientTransaction transaction = responseEvent.getClientTransaction();
        CSeqHeader cSeq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        // The handler is chosen by the CSeq method.
        String method = cSeq != null ? cSeq.getMethod() : "";
        if (transaction == null) {
            // a retransmitted 200 for an INVITE whose transaction is gone: acknowledge it again
            if (Request.INVITE.equals(method) && response.getStatusCode() / 100 == 2 && responseEvent.getDialog() != null) {
                try {
                    Dialog dialog = responseEvent.getDialog();
                    dialog.sendAck(dialog.createAck(cSeq.getSeqNumber()));
                } catch (Exception e) {
                    Log.e(TAG, "ack", e);
                }
            }
            return;
        }
        Object data = transaction.getApplicationData();
        // A transaction without a Pending, such as a BYE sent right after an ACK, gets a plain one
        // named after its method.
        Pending pending = data instanceof Pending ? (Pending) data : new Pending(method, null);
        // REGISTER sees only final answers, while INVITE and MESSAGE see every answer. Answers to
        // other methods (BYE, CANCEL, SUBSCRIBE, PUBLISH) are ignored.
        if (Request.REGISTER.equals(method)) {
            if (response.getStatusCode() >= 200) {
                onRegisterResponse(transaction, pending, response);
            }
        } else if (Request.INVITE.equals(method)) {
            onInviteResponse(transaction, pending, response);
        } else if (Request.MESSAGE.equals(method)) {
            onFunctionResponse(pending, response);
        }
    }

    @Override
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Server transaction timeouts are ignored. A lost REGISTER ends the registration with
        // ERROR. A lost initial INVITE for a call not yet answered ends it as UNREACHABLE with
        // code 408, while a lost hold re-INVITE leaves the call alone. Among MESSAGEs, only a
        // single SMS and a room request report a timeout; broadcast SMS and function timeouts
        // change nothing.
        if (timeoutEvent.isServerTransaction()) {
            return;
        }
        ClientTransaction transaction = timeoutEvent.getClientTransaction();
        String method = transaction.getRequest().getMethod();
        Object data = transaction.getApplicationData();
        Pending pending = data instanceof Pending ? (Pending) data : new Pending(method, null);
        if (Request.REGISTER.equals(method)) {
            isRegistering = false;
            registered = false;
            setStatusChanged(SipManagerState.ERROR);
        } else if (Request.INVITE.equals(method) && !pending.hold) {
            SipSession session = currentSession;
            if (session != null && !session.isEstablished() && !session.isTerminated()) {
                session.setTerminated(true);
                stopRtp();
                lastResponseCode = 408;
                lastResponseReason = "Request Timeout";
                setStatusChanged(SipManagerState.UNREACHABLE);
            }
        } else if (Request.MESSAGE.equals(method)) {
            if (Function.SMS.equals(pending.function)) {
                setStatusChanged(SipManagerState.SMS_SENDING_FAILED);
            } else if ("ROOM".equals(pending.kind) && pending.roomListener != null) {
                final RoomResponseListener listener = pending.roomListener;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.handleResponse(null);
                    }
                });
            }
        }
    }

    @Override
    public void processIOException(IOExceptionEvent exceptionEvent) {
        // Transport errors are only logged.
        Log.e(TAG, "IO error with " + exceptionEvent.getHost() + ":" + exceptionEvent.getPort());
    }

    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
    }

    @Override
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        // Drops the call's To tag so toTags does not keep one entry per finished call; it takes
        // the same lock as dialogTag.
        Dialog dialog = dialogTerminatedEvent.getDialog();
        if (dialog != null && dialog.getCallId() != null) {
            synchronized (this) {
                toTags.remove(dialog.getCallId().getCallId());
            }
        }
    }
}
