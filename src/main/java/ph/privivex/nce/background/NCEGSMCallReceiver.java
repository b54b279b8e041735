/*
 * Reacts to phone-state broadcasts while the SIP call screen is active. A ringing phone call sends
 * the call screen's task to the back and toggles hold on an established SIP call. A broadcast
 * without a state extra toggles hold again on an established call. The call screen is fetched only
 * when SipManager exposes the SIP service.
 */
package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;

public class NCEGSMCallReceiver extends BroadcastReceiver {
	private CallScreenActivity callScreen;
	private HalfPriceService halfPriceService;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ( bundle != null ) {
			if ( SipManager.getInstance() != null && 
					SipManager.getInstance().getHalfPriceService() != null ) {
				halfPriceService = SipManager.getInstance().getHalfPriceService();
			}
			
			if ( halfPriceService != null ) {
				callScreen = CallScreenActivity.getInstance();
			}
			
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			if ( state != null && state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING) ) {
				if ( CallScreenActivity.isActive && callScreen != null ) {
					callScreen.moveTaskToBack(true);
					// Hold is toggled only for an established SIP call, so a call still being set
					// up is left alone.
					if ( HalfPriceService.getSipState() == SipManagerState.ESTABLISHED ) {
						callScreen.menuOptions.toggleHold();
					}
				}
			} 
			else if ( state == null ) {
				// toggleHold flips the current hold, so this branch reverses the toggle made on
				// ringing when the call is still established.
				if ( CallScreenActivity.isActive && callScreen != null && 
						HalfPriceService.getSipState() == SipManagerState.ESTABLISHED ) {
					callScreen.menuOptions.toggleHold();
				}
			}
		}
	}

}
