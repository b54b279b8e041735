package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import java.text.ParseException;
import java.util.ArrayList;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;
import org.greenrobot.eventbus.EventBus;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.jsip.sip.header.Function;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.contacts.MoodModel;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipContact;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.SynchronizeWSClient;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {
	static final String logTag = HalfPriceService.class.getSimpleName();
	public static String statusText = "";

	/**
	 * Static, so the static senders below share this one manager across all callers.
	 */
	public static SipManager sipManager = null;
	public static SipManagerState sipState = SipManagerState.IDLE;

	public static boolean callActive = false;
	public static boolean callActive2 = false;
	public static int retryCount = 0;
	public static long lastUpdateTime = 0L;
	public static LocalSipProfile localProfile = null;

	public static boolean audioRouted = false;
	public static Ringtone ringtone2 = null;
	private static MoodModel moodModel = null;

	public PowerManager powerManager;
	public HalfPriceAndroidClientActivity activity;
	public CallScreenActivity callScreenActivity;
	SynchronizeWSClient synchronizeClient;
	private PowerManager.WakeLock wakeLock;
	private PowerManager.WakeLock secondaryWakeLock;
	private SimStateListener simStateListener;
	private NetworkInfo networkInfo;
	private TelephonyManager phoneManager;
	public String currentText;
	public KeyguardManager keyguardManager;
	int networkType;
	EventBus eventBus;
	public final Handler handler = new Handler();
	public int counter = 0;
	public int retryCounter = 0;
	public int stateCounter = 0;
	protected Intent launchIntent = null;
	protected String currentState = Constants.DEFAULT_STATE;
	int pendingRetries = 0;
	/**
	 * Focus changes are received and ignored.
	 */
	public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {}
	};
	boolean registered = false;
	String pendingNumber = null;
	String pendingMessage = null;
	private boolean started = false;
	public SipContact currentContact = null;
	public AudioManager audioManager = null;
	public ToneGenerator toneGenerator = null;
	public RingtoneManager ringtoneManager = null;
	private Ringtone ringtone = null;
	public ContentResolver contentResolver = null;

	// ------------------------------------------------------------------------------------------------------------------
	class SimStateListener extends PhoneStateListener {

		/**
		 * Inner class, so getSystemService and the update methods run on the enclosing service.
		 */
		private SimStateListener() {}

		@Override
		public void onSignalStrengthsChanged(
				SignalStrength signalStrengthValue) {
			super.onSignalStrengthsChanged(signalStrengthValue);
			// A positive GSM signal strength plus a ready SIM is the trigger. handleSimState then
			// removes this listener.
			if (signalStrengthValue.getGsmSignalStrength() > 0) {
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					updateRoamingState();
					handleSimState();
				}
			}
		}

	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * On network changed.
	 */
	public final void handleConnectionChange() {
		// Fetched only when no NetworkInfo is held yet. Later calls read the state of the held
		// object.
		if (networkInfo == null)
			networkInfo = NetworkUtils.getNetworkInfo(getApplicationContext());
		NetworkInfo.State state = networkInfo.getState();
		// Cleared on every change, connected or not.
		NCEPresenceSync.lastPresence = "";
		switch (state) {
		case CONNECTED:

			// Get the type of connectivity
			networkType = networkInfo.getType();
			if (networkType == ConnectivityManager.TYPE_WIFI) {
				AppStatistics.wifiConnectionCount.intValue();
				AppStatistics.save();
			} else {
				AppStatistics.mobileConnectionCount.intValue();
				AppStatistics.save();
			}
			// Screen 9 or the first top-up state always qualifies. Screens 5, 4 and 8 qualify only
			// while SIP is idle or in error. Any other combination unregisters unless a call
			// screen is active.
			if (Common.getInstance().getVoopeeScreen() == 9 ||
					sipState == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP ||
					((Common.getInstance().getVoopeeScreen() == 5 ||
							Common.getInstance().getVoopeeScreen() == 4 ||
							Common.getInstance().getVoopeeScreen() == 8) &&
							(sipState == SipManagerState.IDLE || sipState == SipManagerState.ERROR))) {
				// If the screen condition above matches but this one fails, nothing happens: no
				// thread and no unregister.
				if (Common.getInstance().getLoginState() == 1 &&
						Common.getInstance().getReloadState() != 3) {

					// Listening points are updated off the main thread. The registration steps are
					// posted to handler, which belongs to the thread that created the service.
					Thread doConnectionChangeThread = new Thread(
							new Runnable() {
								@Override
								public void run() {
									updateNetworkType();
									// Reset first, so a transport other than UDP, TCP, TLS or WS
									// (in any case) leaves registered false.
									registered = false;
									// Update the listening points
									if (SettingsProvider.transport
											.equalsIgnoreCase("UDP"))
										registered = updateUdpListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("TCP"))
										registered = updateTcpListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("TLS"))
										registered = updateTlsListeningPoint();
									else if (SettingsProvider.transport
											.equalsIgnoreCase("WS"))
										registered = updateWsListeningPoint();

									// Update the user interface in the main thread

									handler.post(new Runnable() {

										@Override
										public void run() {
											// Every network change resets the flag.
											SipManager.isRegistering = false;
											// Login, reload and allow states are read again on the
											// main thread after the listening point update, and
											// registration goes ahead only if they still permit
											// it. The result in registered is not consulted here.
											if (Common.getInstance().getLoginState() == 0 ||
													(Common.getInstance().getReloadState() == 3 && Common.getInstance().getAllowState() != 1) ||
													Common.getInstance().getAllowState() == 1 ||
													Common.getInstance().getReloadState() == 4) {
												// Nothing to do in this state.
											} else {
												// With the SBC as domain and a call screen open,
												// re-registration is left to CallScreenActivity
												// through sbcPending, and none of the steps in the
												// else branch run.
												if (SettingsProvider.sipDomain
														.equalsIgnoreCase(SettingsProvider.SBC_IP) && CallScreenActivity.isActive) {
													CallScreenActivity.sbcPending = true;
												} else {
													HalfPriceAndroidClientActivity.networkReconnected = true;
													// Update roaming.
													updateRoamingState();
													handleSimState();
													reRegister(true);
												}
											}
										}

									});

								}

							}, "doConnectionChange");
					doConnectionChangeThread.start();

				}
			} else {
				// Unregistering is skipped while a call screen is active, here and in the default
				// branch.
				if (!CallScreenActivity.isActive)
					unregister();
			}
			break;
		default:
			if (!CallScreenActivity.isActive)
				unregister();
			break;
		}
		// Runs on every path, without waiting for the background thread started above.
		postNotificationUpdate();
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * On Sim state changed.
	 */
	public final void handleSimState() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telephonyManager.getSimState();
		// When the SIM is ready, the signal listener is removed so it fires at most once per wait.
		// Otherwise one shared listener is created lazily and registered for signal strength
		// changes until the SIM becomes ready.
		if (simState == TelephonyManager.SIM_STATE_READY) {
			// Remove the listener
			if (simStateListener != null) {
				telephonyManager.listen(simStateListener,
						PhoneStateListener.LISTEN_NONE);
			}

			// Without an activity this returns before the previous country is updated, so a change
			// seen here is compared again on a later call.
			if (activity == null) {
				return;
			}
			// If sim found
			String countryHome = Common.getInstance().getHomeCountry();
			String countryPrev   = Common.getInstance().getPreviousCountry();
			String countryCurr   = Common.getInstance().getCurrentCountry();
			if(countryCurr.equals("GET FROM NETWORK")) countryCurr = phoneManager.getNetworkCountryIso();

			// The previous country is overwritten with the current one before the comparison
			// below, which still uses the value read earlier. A move therefore raises at most one
			// prompt, and later calls in the same country show nothing.
			Common.getInstance().setPreviousCountry(countryCurr);

			// Then display one good prompt.
			if(countryCurr != null && !countryCurr.equals("") && ( countryPrev != null && !countryPrev.equals("")) && !countryPrev.equals(countryCurr)) {
				launchIntent = new Intent(activity, WhenTravellingDialog.class);
				// startActivity runs on the service context inside the posted runnable, and
				// starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
				launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if(countryCurr.equals(countryHome)) {
					launchIntent.putExtra("when travelling state", Constants.TRAVELLING_STATES.HOME);
					launchIntent.putExtra("when travelling country name", VoopeeApplication.getAppContext().getString(R.string.not_applicable));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(launchIntent);
						}
					});
				}
				else if(HalfPriceService.localProfile != null && HalfPriceService.localProfile.isRoaming()) {
					String countryName = Utils.getCountryName(countryCurr);
					launchIntent.putExtra("when travelling state", Constants.TRAVELLING_STATES.ABROAD);
					launchIntent.putExtra("when travelling country name", countryName);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							startActivity(launchIntent);
						}
					});
				}
			}
		} else {
			// Create the listener
			if (simStateListener == null)
				simStateListener = new SimStateListener();
			// Add listener for signal strength
			telephonyManager.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Updates the roaming state of the local profile from the network state.
	 */
	public final void updateRoamingState() {
		boolean isRoaming;
		// Requires sipManager to be set. Without a message handler, the roaming flag is left
		// unchanged; with one, localProfile must be set.
		if (HalfPriceService.sipManager.getSipMessageHandler() != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			isRoaming = telephonyManager.isNetworkRoaming();
			HalfPriceService.localProfile.setRoaming(isRoaming);
		}
	}

	/**
	 * Broadcast an sms to recipients. Use an underscore as a separator between the recipients.
	 *
	 * @param receivers The recipients separated by underscore
	 * @param prefix the prefix matching the receivers
	 * @param rawMessage The message to send
	 * @param uuid The uuid of the message
	 */
	public static void broadcastSms(final String receivers, final String prefix,
			final String rawMessage, final String uuid, final boolean isEncrypted) {
		ArrayList<SipContact> receiversList = new ArrayList<SipContact>();
		// Receivers split on underscores, so "111_222" gives two contacts. A string without an
		// underscore becomes one contact as it is. split keeps empty entries between adjacent
		// separators.
		if (receivers.contains("_")) {
			for (String s : receivers.split("_"))
				receiversList.add(new SipContact(s, SettingsProvider.sipDomain,
						true));
		} else {
			receiversList.add(new SipContact(receivers,
					SettingsProvider.sipDomain, true));
		}

		// --------------------------------------------------------------------------------------
		try {
			// Send the function
			sipManager.sendBroadcastSms(receiversList, prefix, rawMessage, uuid, isEncrypted);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
		// --------------------------------------------------------------------------------------
	}

	/**
	 * Send an sms.
	 * @param receiverId The receiver ID
	 * @param rawMessage The raw message
	 * @param uuid the uuid of the message
	 */
	public final void sendSms(final String receiverId, final String rawMessage,
			final String uuid, final boolean isEncrypted) {

		// The field is replaced on every send, even when the send then fails.
		currentContact = new SipContact(receiverId, SettingsProvider.sipDomain,
				true);

		try {
			// Send the function
			sipManager.sendSms(currentContact, rawMessage, uuid, isEncrypted);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Send a DTMF tone.
	 * 
	 * @param number
	 *            The number to send
	 */
	public static void sendDtmfTone(String number) {
		try {
			// Send the function
			sipManager.sendDTMF(number);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 *
	 * @param secureMmsOpts New secure mms option
	 */
	static public void sendSecureMmsSettings(String secureMmsOpts) {
		// The option is sent as the first key, so "1" becomes "Opt1=1".
		secureMmsOpts = "Opt1=" + secureMmsOpts;

		try {
			sipManager.sendSecureMMSettings(secureMmsOpts);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Get the credit card purchase URL of the local profile.
	 *
	 * @return The credit card Url
	 */
	static public String getCreditCardUrl() {

		// Requires localProfile to be set.
		String url = localProfile.getCreditCardURL();
		return url;
	}

	/**
	 * Send the incoming call HC settings.
	 */
	static public void sendInCallHcSettings() {
		// The three options are joined as "Opt1=a;Opt2=b;Opt3=c". For example 1, 0 and 2 give
		// "Opt1=1;Opt2=0;Opt3=2". The other HC and AB senders build the same format from their own
		// getters.
		String data = "Opt1=" + Common.getInstance().getInCallHcOpt1() + ";Opt2=" + Common.getInstance().getInCallHcOpt2() + ";Opt3=" + Common.getInstance().getInCallHcOpt3();

		try {
			// Send the function
			sipManager.sendCallHCSettings(data, Function.SET_IN_CALL_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing call HC settings.
	 */
	static public void sendOutCallHcSettings() {
		String data = "Opt1=" + Common.getInstance().getOutCallHcOpt1() + ";Opt2=" + Common.getInstance().getOutCallHcOpt2() + ";Opt3=" + Common.getInstance().getOutCallHcOpt3();

		try {
			// Send the function
			sipManager.sendCallHCSettings(data, Function.SET_OUT_CALL_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming sms HC settings.
	 */
	static public void sendInSmsHcSettings() {
		String data = "Opt1=" + Common.getInstance().getInSmsHcOpt1() + ";Opt2=" + Common.getInstance().getInSmsHcOpt2() + ";Opt3=" + Common.getInstance().getInSmsHcOpt3();

		try {
			// Send the function
			sipManager.sendSMSHCSettings(data, Function.SET_IN_SMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing sms HC settings.
	 */
	static public void sendOutSmsHcSettings() {
		String data = "Opt1=" + Common.getInstance().getOutSmsHcOpt1() + ";Opt2=" + Common.getInstance().getOutSmsHcOpt2() + ";Opt3=" + Common.getInstance().getOutSmsHcOpt3();

		try {
			// Send the function
			sipManager.sendSMSHCSettings(data, Function.SET_OUT_SMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming mms HC settings.
	 */
	static public void sendInMmsHcSettings() {
		String data = "Opt1=" + Common.getInstance().getInMmsHcOpt1() + ";Opt2=" + Common.getInstance().getInMmsHcOpt2() + ";Opt3=" + Common.getInstance().getInMmsHcOpt3();

		try {
			// Send the function
			sipManager.sendMMSHCSettings(data, Function.SET_IN_MMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing mms HC settings.
	 */
	static public void sendOutMmsHcSettings() {
		String data = "Opt1=" + Common.getInstance().getOutMmsHcOpt1() + ";Opt2=" + Common.getInstance().getOutMmsHcOpt2() + ";Opt3=" + Common.getInstance().getOutMmsHcOpt3();
		try {
			// Send the function
			sipManager.sendMMSHCSettings(data, Function.SET_OUT_MMS_HC);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming call AB settings.
	 */
	static public void sendInCallAbSettings() {
		String data = "Opt1=" + Common.getInstance().getInCallAbOpt1() + ";Opt2=" + Common.getInstance().getInCallAbOpt2() + ";Opt3=" + Common.getInstance().getInCallAbOpt3();

		try {
			// Send the function
			sipManager.sendCallABSettings(data, Function.SET_IN_CALL_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing call AB settings.
	 */
	static public void sendOutCallAbSettings() {
		String data = "Opt1=" + Common.getInstance().getOutCallAbOpt1() + ";Opt2=" + Common.getInstance().getOutCallAbOpt2() + ";Opt3=" + Common.getInstance().getOutCallAbOpt3();

		try {
			// Send the function
			sipManager.sendCallABSettings(data, Function.SET_OUT_CALL_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming SMS AB settings.
	 */
	static public void sendInSmsAbSettings() {
		String data = "Opt1=" + Common.getInstance().getInSmsAbOpt1() + ";Opt2=" + Common.getInstance().getInSmsAbOpt2() + ";Opt3=" + Common.getInstance().getInSmsAbOpt3();

		try {
			// Send the function
			sipManager.sendSMSABSettings(data, Function.SET_IN_SMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing SMS AB settings.
	 */
	static public void sendOutSmsAbSettings() {
		String data = "Opt1=" + Common.getInstance().getOutSmsAbOpt1() + ";Opt2=" + Common.getInstance().getOutSmsAbOpt2() + ";Opt3=" + Common.getInstance().getOutSmsAbOpt3();

		try {
			// Send the function
			sipManager.sendSMSABSettings(data, Function.SET_OUT_SMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the incoming MMS AB settings.
	 */
	static public void sendInMmsAbSettings() {
		String data = "Opt1=" + Common.getInstance().getInMmsAbOpt1() + ";Opt2=" + Common.getInstance().getInMmsAbOpt2() + ";Opt3=" + Common.getInstance().getInMmsAbOpt3();

		try {
			// Send the function
			sipManager.sendMMSAbSettings(data, Function.SET_IN_MMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the outgoing MMS AB settings.
	 */
	static public void sendOutMmsAbSettings() {
		String data = "Opt1=" + Common.getInstance().getOutMmsAbOpt1() + ";Opt2=" + Common.getInstance().getOutMmsAbOpt2() + ";Opt3=" + Common.getInstance().getOutMmsAbOpt3();

		try {
			// Send the function
			sipManager.sendMMSAbSettings(data, Function.SET_OUT_MMS_AB);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Send the applied call forwarding option
	 */
	static public void applyCallForwarding() {
		String nr = Common.getInstance().getCallForwardingNumber();

		// When forwarding is disabled, an empty number is sent in place of the stored one. The
		// stored number itself is kept.
		if (!Common.getInstance().isCallForwardingEnabled()) {
			nr = "";
		}

		try {
			// Send the function
			sipManager.setCallForwarding(nr);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (InvalidArgumentException e) {
			e.printStackTrace();
		} catch (SipException e) {
			e.printStackTrace();
		}
	}

}
