/*
 * Holds the client's SIP identity and local endpoint settings as mutable fields behind getters and
 * setters. The constructor fills the account, domain, IMSI, server port and auth name, and uses
 * the account as the first display name; every other value starts at a default until a setter
 * replaces it. The local SIP port is the only value worked out lazily, on its first read. The two
 * transaction maps are created once and shared with every caller through their getters, so entries
 * put in by one part of the program are seen by all others.
 */
package ph.privivex.nce.sip;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sip.ClientTransaction;

import ph.privivex.nce.background.presence.InitialSubscribeManager;

/**
 * The client's own SIP identity: account, domain, password, the local SIP and RTP ports, the
 * offered audio formats, and the per-profile transaction maps.
 */
public class LocalSipProfile {
    /**
     * Starting values of the local audio RTP and RTCP ports until a setter replaces them; RTCP
     * sits one port above RTP, the usual RTP pairing.
     */
    public static final int DEFAULT_RELAY_RTP_PORT = 8000;
    public static final int DEFAULT_RELAY_RTCP_PORT = 8001;

    private String userName;
    private String sipDomain;
    private String imsi;
    private int sipPort;
    private String authUserName;
    private String displayName;
    /**
     * Starts as an empty string rather than null, as creditCardURL does, so the getter returns a
     * non-null value until it is set.
     */
    private String msisdn = "";
    private String sipPassword;
    private String numberSelected;
    private String mobileCountryCode;
    private String creditCardURL = "";
    private boolean roaming = false;
    private boolean useLocal = false;
    private int networkType = 1;
    /**
     * 0 means no port has been chosen yet; getLocalSipPort picks one on its first call and keeps
     * it.
     */
    private int localSipPort = 0;
    private int localAudioRtpPort = DEFAULT_RELAY_RTP_PORT;
    private int localAudioRtcpPort = DEFAULT_RELAY_RTCP_PORT;
    private List<SipAudioFormat> audioFormats = new ArrayList<SipAudioFormat>();
    private InitialSubscribeManager initialSubscribeManager;

    /**
     * The synchronized wrappers make each single call thread-safe, but iterating over either map
     * needs a synchronized block on the map itself.
     */
    private final Map<String, ClientTransaction> sipRegisterRequestTransactionMap =
            Collections.synchronizedMap(new HashMap<String, ClientTransaction>());
    private final Map<String, SipManager.RoomResponseListener> roomTransactionMap =
            Collections.synchronizedMap(new HashMap<String, SipManager.RoomResponseListener>());

    /**
     * @param userName     the account (user part of the address of record)
     * @param sipDomain    the SIP domain
     * @param imsi         the SIM's IMSI
     * @param sipPort      the server's SIP port
     * @param authUserName the name used for authentication
     */
    public LocalSipProfile(String userName, String sipDomain, String imsi, int sipPort, String authUserName) {
        this.userName = userName;
        this.sipDomain = sipDomain;
        this.imsi = imsi;
        this.sipPort = sipPort;
        this.authUserName = authUserName;
        // The display name starts as the account name; a later setUserName does not change it.
        this.displayName = userName;
    }

    public final String getUserName() {
        return userName;
    }

    public final void setUserName(String userName) {
        this.userName = userName;
    }

    public final String getSipDomain() {
        return sipDomain;
    }

    public final void setSipDomain(String sipDomain) {
        this.sipDomain = sipDomain;
    }

    public final String getImsi() {
        return imsi;
    }



    public final String getDisplayName() {
        return displayName;
    }

    public final void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public final String getMSISDN() {
        return msisdn;
    }

    public final void setMSISDN(String msisdn) {
        this.msisdn = msisdn;
    }

    public final String getSipPassword() {
        return sipPassword;
    }

    public final void setSipPassword(String sipPassword) {
        this.sipPassword = sipPassword;
    }

    public final String getNumberSelected() {
        return numberSelected;
    }

    public final void setNumberSelected(String numberSelected) {
        this.numberSelected = numberSelected;
    }

    public final void setMobileCountryCode(String mobileCountryCode) {
        this.mobileCountryCode = mobileCountryCode;
    }

    public final String getCreditCardURL() {
        return creditCardURL;
    }

    public final void setCreditCardURL(String creditCardURL) {
        this.creditCardURL = creditCardURL;
    }

    public final boolean isRoaming() {
        return roaming;
    }

    public final void setRoaming(boolean roaming) {
        this.roaming = roaming;
    }


    public final void setUseLocal(boolean useLocal) {
        this.useLocal = useLocal;
    }


    public final void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    /**
     * The local port the SIP listening point binds to. Chosen once, from a free UDP port, so it
     * never clashes with a server on the same machine.
     */
    public final synchronized int getLocalSipPort() {
        // Synchronized, so two threads calling at once both get the one port chosen by whichever
        // call runs first.
        if (localSipPort == 0) {
            DatagramSocket socket = null;
            try {
                // Port 0 asks the system for any free UDP port; only its number is kept, and the
                // socket is closed in the finally block.
                socket = new DatagramSocket(0);
                localSipPort = socket.getLocalPort();
            } catch (IOException e) {
                // If no socket can be opened, this falls back to the server port plus one; for
                // example, a sipPort of 5060 gives 5061.
                localSipPort = sipPort + 1;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }
        return localSipPort;
    }

    public final void setLocalSipPort(int localSipPort) {
        // Setting 0 makes the next getLocalSipPort choose a fresh port.
        this.localSipPort = localSipPort;
    }

    public final int getLocalAudioRtpPort() {
        return localAudioRtpPort;
    }

    public final void setLocalAudioRtpPort(int localAudioRtpPort) {
        this.localAudioRtpPort = localAudioRtpPort;
    }


    public final void setLocalAudioRtcpPort(int localAudioRtcpPort) {
        this.localAudioRtcpPort = localAudioRtcpPort;
    }

    public final List<SipAudioFormat> getAudioFormats() {
        // Returns the live list, so a caller that changes it changes the profile's offered
        // formats.
        return audioFormats;
    }

    public final void setAudioFormats(List<SipAudioFormat> audioFormats) {
        // Null becomes an empty list, so getAudioFormats never returns null; a non-null list is
        // stored as the same instance, not copied.
        this.audioFormats = audioFormats != null ? audioFormats : new ArrayList<SipAudioFormat>();
    }


    public final void setInitialSubscribeManager(InitialSubscribeManager initialSubscribeManager) {
        this.initialSubscribeManager = initialSubscribeManager;
    }

    public final Map<String, ClientTransaction> getSipRegisterRequestTransactionMap() {
        // The field is final, so every call returns the same map instance.
        return sipRegisterRequestTransactionMap;
    }

    public final Map<String, SipManager.RoomResponseListener> getRoomTransactionMap() {
        return roomTransactionMap;
    }
}
