/*
 * Receives three kinds of change notification, each with its own event type: manager state, call
 * status and session.
 */
package ph.privivex.nce.sip;

import java.util.EventListener;

public interface SipManagerStatusListener extends EventListener {

    void SipManagerStatusChanged(SipManagerStatusChangedEvent event);

    void SipManagerCallStatusChanged(SipManagerCallStatusEvent event);

    void SipManagerSessionChanged(SipManagerSessionEvent event);
}
