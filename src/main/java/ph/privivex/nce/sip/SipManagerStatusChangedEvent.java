/*
 * Wraps the SipManagerState a source moved to, set once at construction, for delivery through
 * SipManagerStatusChanged.
 */
package ph.privivex.nce.sip;

import java.util.EventObject;

public class SipManagerStatusChangedEvent extends EventObject {
    private final SipManagerState state;

    public SipManagerStatusChangedEvent(Object source, SipManagerState state) {
        super(source);
        this.state = state;
    }

    public final SipManagerState getState() {
        return state;
    }
}
