/*
 * Holds the mutable state of one call, linking its SIP dialog and INVITE transactions to its RTP
 * media. The direction, other party's number and call id are fixed at construction, while the rest
 * is filled in through setters as signalling goes on. The class does no locking and no validation,
 * so callers own the order of updates and their visibility across threads. Establishing the call
 * starts the duration clock once, and marking it terminated does not stop that clock.
 */
package ph.privivex.nce.sip;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.message.Request;

/**
 * One call: who the other party is, its dialog and transactions, and the negotiated media.
 */
public class SipSession {
    private final boolean incoming;
    private final String callerNumber;
    private final String callId;
    private Dialog dialog;
    private ClientTransaction inviteClientTransaction;
    private ServerTransaction inviteServerTransaction;
    private Request inviteRequest;
    private boolean established = false;
    private boolean terminated = false;
    private String remoteRtpHost;
    /**
     * 0 until setRemoteRtp is called.
     */
    private int remoteRtpPort;
    /**
     * -1 means no payload type chosen yet, since RTP payload types are never negative.
     */
    private int payloadType = -1;
    /**
     * 0 means never established; it is stamped only once and never reset.
     */
    private long startTime = 0;

    public SipSession(boolean incoming, String callerNumber, String callId) {
        this.incoming = incoming;
        this.callerNumber = callerNumber;
        this.callId = callId;
    }

    public final boolean isIncoming() {
        return incoming;
    }

    /** The other party's number: the caller for an incoming call, the callee otherwise. */
    public final String getCallerNumber() {
        return callerNumber;
    }

    public final String getCallId() {
        return callId;
    }

    public final Dialog getDialog() {
        return dialog;
    }

    public final void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public final ClientTransaction getInviteClientTransaction() {
        return inviteClientTransaction;
    }

    public final void setInviteClientTransaction(ClientTransaction transaction) {
        this.inviteClientTransaction = transaction;
    }

    public final ServerTransaction getInviteServerTransaction() {
        return inviteServerTransaction;
    }

    public final void setInviteServerTransaction(ServerTransaction transaction) {
        this.inviteServerTransaction = transaction;
    }

    public final Request getInviteRequest() {
        return inviteRequest;
    }

    public final void setInviteRequest(Request inviteRequest) {
        this.inviteRequest = inviteRequest;
    }

    public final boolean isEstablished() {
        return established;
    }

    public final void setEstablished(boolean established) {
        this.established = established;
        // Only the first switch to established stamps the start, and setEstablished(false) leaves
        // startTime, so getDuration keeps counting.
        if (established && startTime == 0) {
            startTime = System.currentTimeMillis();
        }
    }

    public final boolean isTerminated() {
        return terminated;
    }

    public final void setTerminated(boolean terminated) {
        this.terminated = terminated;
    }

    public final String getRemoteRtpHost() {
        return remoteRtpHost;
    }

    public final int getRemoteRtpPort() {
        return remoteRtpPort;
    }

    public final void setRemoteRtp(String host, int port) {
        this.remoteRtpHost = host;
        this.remoteRtpPort = port;
    }

    public final int getPayloadType() {
        return payloadType;
    }

    public final void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    /** Seconds since the call was established, 0 before. */
    public final int getDuration() {
        // Whole seconds, truncated: a call established 2,999 ms ago reports 2.
        return startTime == 0 ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    @Override
    public String toString() {
        // An outgoing session to 100 with call id x1 prints "out 100 x1".
        return (incoming ? "in " : "out ") + callerNumber + " " + callId;
    }
}
