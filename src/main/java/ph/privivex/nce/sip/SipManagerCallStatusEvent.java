/*
 * Carries a call's status code and reason text, both fixed at construction, for delivery through
 * SipManagerStatusListener.SipManagerCallStatusChanged.
 */
package ph.privivex.nce.sip;

import java.util.EventObject;

public class SipManagerCallStatusEvent extends EventObject {
    private final int statusCode;
    private final String reason;

    public SipManagerCallStatusEvent(Object source, int statusCode, String reason) {
        super(source);
        this.statusCode = statusCode;
        this.reason = reason;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getReason() {
        return reason;
    }
}
