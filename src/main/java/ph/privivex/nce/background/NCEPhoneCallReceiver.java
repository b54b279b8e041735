/*
 * Maps each phone-state broadcast to IDLE, OFFHOOK or RINGING and acts only when this differs from
 * the previously seen state. The tracking values are static, so they carry over from one broadcast
 * to the next. Offhook and ringing put an established SIP call on hold, set resumePending and tell
 * an open message thread about the phone call. Ringing also ends a SIP call that is still
 * incoming, ringing, calling or connecting. The next idle transition uses resumePending to bring
 * the call screen back, release the hold or restart the ringtone, then clears the flag.
 */
package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.privivex.rtp.RtpStreamSender;

import java.util.Date;

import ph.privivex.commons.util.text.NullChecker;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;

/**
 * Uses the call state broadcasts to detect the phone call state and holds or
 * resumes the SIP call while a phone call is active.
 */
public class NCEPhoneCallReceiver extends BroadcastReceiver {
	private static boolean isIncoming;
	private static String phoneNumber;
	private static Cursor callLogCursor;
	private static Date callTime;
	private static String intentAction;
	private static final String logTag = NCEPhoneCallReceiver.class.getSimpleName();
	/**
	 * Starts at IDLE, so a first idle broadcast is taken as no change and does nothing.
	 */
	private static int previousState = TelephonyManager.CALL_STATE_IDLE;
	private HalfPriceService halfPriceService;
	AudioManager audioManager;
	private CallScreenActivity callScreen;
	private static String callState;
	/**
	 * Set by the offhook and ringing branches and cleared by the idle branch once it has tried to
	 * resume.
	 */
	public static boolean resumePending = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			// OFFHOOK is the default, so an offhook state string needs no explicit mapping below.
			int currentState = TelephonyManager.CALL_STATE_OFFHOOK;
			intentAction = NullChecker.valueOrDefault(intent.getAction(), "");
			// The outgoing-call broadcast only records the dialed number; the offhook state
			// broadcast that follows drives the transition.
			if (intentAction.equals("android.intent.action.NEW_OUTGOING_CALL")) {
				phoneNumber = NullChecker.valueOrDefault(intent.getStringExtra("android.intent.extra.PHONE_NUMBER"), "");
			} else {
				if (intent.getExtras() == null) {
					return;
				}
				callState = NullChecker.valueOrDefault(intent.getStringExtra(TelephonyManager.EXTRA_STATE), "");
				String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
				// Any unrecognised or missing state string, such as the empty default, is treated
				// as IDLE.
				if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)) {
					currentState = TelephonyManager.CALL_STATE_IDLE;
				} else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(callState)) {
					// offhook keeps the initial state
				} else if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
					currentState = TelephonyManager.CALL_STATE_RINGING;
				} else {
					currentState = TelephonyManager.CALL_STATE_IDLE;
				}

				// Repeated broadcasts of the same state, such as two offhook events in a row, are
				// ignored.
				if (previousState != currentState) {
					try {
						if (TelephonyManager.EXTRA_STATE_IDLE.equals(callState)
								&& !"".equals(phoneNumber)
								&& !TelephonyManager.EXTRA_STATE_RINGING.equals(callState)) {
							String[] CALL_LOG_PROJECTION = new String[] { CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION };
							String CallOutgoing = "type = " + CallLog.Calls.OUTGOING_TYPE + " AND number = '" + phoneNumber + "'";
							Uri callUri = CallLog.Calls.CONTENT_URI;
							if ("".equals(NullChecker.valueOrDefault(phoneNumber, ""))) {
								String resultData = getResultData();
								phoneNumber = NullChecker.valueOrDefault(resultData, "");
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					} finally {
						if (callLogCursor != null && !callLogCursor.isClosed()) {
							callLogCursor.close();
							callLogCursor = null;
						}
					}
					Date date = null;
					// If SipManager has no service, the field keeps whatever this instance held
					// before, which is null on a fresh receiver.
					if (SipManager.getInstance() != null && 
							SipManager.getInstance().getHalfPriceService() != null) {
						halfPriceService = SipManager.getInstance().getHalfPriceService();
					}

					if (halfPriceService != null) {
						audioManager = halfPriceService.getAudioManager();
					}

					callScreen = CallScreenActivity.getInstance();
					// The call screen is handed the new phone state through its static
					// currentPosition.
					CallScreenActivity.currentPosition = currentState;
					
					switch (currentState) {
					case TelephonyManager.CALL_STATE_IDLE:
						date = new Date();
						if (previousState == TelephonyManager.CALL_STATE_RINGING) {
							// Ringing but no pickup -> a missed call
							new StringBuilder("Ringing but no pickup")
									.append(phoneNumber)
									.append(" Call time ")
									.append(callTime).append(" Date ")
									.append(date);
						} else if (isIncoming) {
							new StringBuilder("Incoming ").append(phoneNumber)
									.append(" Call time ").append(callTime);
						} else {
							new StringBuilder("outgoing ").append(phoneNumber)
									.append(" Call time ").append(callTime)
									.append(" Date ").append(date);
						}

						// Resume runs once per offhook or ringing episode; the flag is cleared
						// whether or not anything was resumed.
						if (resumePending) {
							if (CallScreenActivity.isActive) {
								if (halfPriceService != null
										&& HalfPriceService.getSipState() == SipManagerState.HOLD) {
									// REORDER_TO_FRONT brings the existing call screen forward
									// instead of stacking a new one.
									if (!CallScreenActivity.isVisible) {
										Intent ringingIntent = new Intent(
												CallScreenActivity.getInstance(),
												CallScreenActivity.class);
										ringingIntent
												.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
										CallScreenActivity
												.getInstance()
												.startActivity(ringingIntent);
									}

									// The hold is released only when RTP is held and the user has
									// not put the call on hold; an explicit hold survives the
									// phone call.
									if (RtpStreamSender.holdRtp) {
										if (callScreen.menuOptions.isExplicitHold == false) {
											callScreen.menuOptions.toggleHold();
										}
									}
								} else if( RtpStreamSender.holdRtp ) { 
									if( CallScreenActivity.ringtonePlayer != null) {
							    		CallScreenActivity.ringtonePlayer.seekTo( 
							    				NCEPhoneCallReceiver.this.callScreen.pendingCount );
							    		CallScreenActivity.ringtonePlayer.start();
							    	}														
									if (halfPriceService != null) {
										new StringBuilder("not hold status ")
												.append(HalfPriceService
														.getSipState());
									}
								}
							}
							resumePending = false;
						}
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						if (previousState != TelephonyManager.CALL_STATE_RINGING) {
							// Transition of ringing->offhook are pickups of
							// incoming calls. Nothing done on them
							isIncoming = false;
							callTime = new Date();
						}
						
						// Each link of the chain is null-checked; only an open message thread
						// whose adapter is not showing group details gets handlePhoneCall.
						if ( HalfPriceAndroidClientActivity.getInstance() != null ){
                            if( HalfPriceAndroidClientActivity.getInstance().messagesManager != null ){
                                if( HalfPriceAndroidClientActivity.getInstance().messagesManager.openThread != null ){
                                    if( SMSDetailsView.getThreadAdapter() != null ){
										if (!SMSDetailsView.getThreadAdapter().goToGroupDetails) {
                                            SMSDetailsView.getThreadAdapter().handlePhoneCall();
                                        }
                                    }
                                }
                            }					
						}
						
						// Set before the hold check, so the idle transition attempts a resume even
						// if no hold was placed here.
						resumePending = true;
						
						if ( CallScreenActivity.isActive && halfPriceService != null 
								&& HalfPriceService.getSipState() == SipManagerState.ESTABLISHED ) {
							// Hold the SIP call while the phone call is active
							callScreen.menuOptions.toggleHold();
						}
						break;
					case TelephonyManager.CALL_STATE_RINGING:
						isIncoming = true;
						callTime = new Date();
						phoneNumber = number;

						if ( HalfPriceAndroidClientActivity.getInstance() != null ){
                            if( HalfPriceAndroidClientActivity.getInstance().messagesManager != null ){
                                if( HalfPriceAndroidClientActivity.getInstance().messagesManager.openThread != null ){
                                    if( SMSDetailsView.getThreadAdapter() != null ){
										if (!SMSDetailsView.getThreadAdapter().goToGroupDetails) {
                                            SMSDetailsView.getThreadAdapter().handlePhoneCall();
                                        }
                                    }
                                }
                            }
						}
						
						new StringBuilder("RINGING, number: ").append(phoneNumber);
						if (halfPriceService != null) {
							HalfPriceService.getSipState().toString();
						}

						resumePending = true;

						// Three cases by SIP state: an established call is held with the ringtone
						// position saved, an incoming SIP call is ended with its ringtone stopped,
						// and a ringing, calling or connecting call is reset and ended.
						if (halfPriceService != null
								&& HalfPriceService.getSipState() == SipManagerState.ESTABLISHED
								&& CallScreenActivity.isActive) {
							// Save the Ringtone player current position.
							CallScreenActivity callScreenActivity = CallScreenActivity
									.getInstance();

							if (CallScreenActivity.ringtonePlayer != null) {
								callScreenActivity.pendingCount = CallScreenActivity.ringtonePlayer
										.getCurrentPosition();
								CallScreenActivity.ringtonePlayer.pause();
							}

							new StringBuilder("HoldRTP:: ").append(RtpStreamSender.holdRtp)
									.append("is explicit hold:: ").append(callScreen.menuOptions.isExplicitHold);
							// toggleHold flips the hold, so it is called only when neither RTP
							// hold nor an explicit hold is already on; otherwise it would release
							// it.
							if (RtpStreamSender.holdRtp == false && callScreen.menuOptions.isExplicitHold == false) {
								callScreen.menuOptions.toggleHold();
							}
						} else if (halfPriceService != null
								&& HalfPriceService.getSipState() == SipManagerState.INCOMING) {
							HalfPriceService.stopRingtone();

							callScreen.endCall();
						} else if (halfPriceService != null
								&& (HalfPriceService.getSipState() == SipManagerState.RINGING
										|| HalfPriceService.getSipState() == SipManagerState.CALLING || HalfPriceService
										.getSipState() == SipManagerState.CONNECTING)) {
							halfPriceService.resetCallState();
							callScreen.endCall();
						}
						break;
					}
					// Updated only after handling, so the switch can still tell ringing followed
					// by offhook (a pickup) or by idle (a missed call) from other transitions.
					previousState = currentState;
				}
			}
		}
	}

}
