/*
 * Wraps one SipSession, set once at construction and never checked for null, for delivery through
 * SipManagerSessionChanged.
 */
package ph.privivex.nce.sip;

import java.util.EventObject;

public class SipManagerSessionEvent extends EventObject {
    private final SipSession session;

    public SipManagerSessionEvent(Object source, SipSession session) {
        super(source);
        this.session = session;
    }

    public final SipSession getSession() {
        return session;
    }
}
