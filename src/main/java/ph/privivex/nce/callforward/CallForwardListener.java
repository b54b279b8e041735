package ph.privivex.nce.callforward;

import android.telephony.PhoneStateListener;

/**
 * Follows the phone's call forwarding indicator, so CallForwardUtility knows whether the GSM line
 * is forwarded.
 */
public class CallForwardListener extends PhoneStateListener {

    @Override
    public void onCallForwardingIndicatorChanged(boolean cfi) {
        super.onCallForwardingIndicatorChanged(cfi);
        CallForwardUtility.setForwardingActive(cfi);
    }
}
