package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.NetworkInfo;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimerTask;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.presence.InitialSubscribeManager;
import ph.privivex.nce.background.presence.InitialSubscribeManagerForWS;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.model.ContactsDataAccess;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.PresenceWSClient;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

/**
 * Background service that follows SIP manager status and drives presence subscription. Lint
 * warnings about newer API calls are suppressed for the whole class.
 */
@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver, SensorEventListener, SipManagerStatusListener {

	/**
	 * Focus changes are received but not acted on.
	 */
	public AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
		}
	};

	static final String logTag = HalfPriceService.class.getSimpleName();
	public static String statusText = "";

	public boolean foregroundActive;

	public static SipManager sipManager = null;
	/**
	 * This starts at IDLE, which keeps the subscribe thread from sending until the state moves on.
	 */
	public static SipManagerState sipState = SipManagerState.IDLE;
	public static boolean callActive2 = false;
	public static long lastUpdateTime = 0;
	public static boolean contactsChanged = false;
	/**
	 * PendingCancelTask reads this after resetting call state to decide whether to cancel.
	 */
	private static boolean cancelPending = false;
	private NetworkInfo networkInfo;
	/**
	 * This stays null until set. The SIP path reads its MSISDN when building a manager.
	 */
	public static LocalSipProfile localProfile = null;

	public int retryCount2 = 0;
	public int errorCount = 0;

	private UploadPhotoWSClient uploadPhotoClient;

	/**
	 * This manager is used in SIP mode, and initialSubscribeManager2 in web-service mode. The
	 * subscribe thread creates both on first use.
	 */
	private InitialSubscribeManager initialSubscribeManager = null;
	private InitialSubscribeManagerForWS initialSubscribeManager2 = null;

	/**
	 * Starts a background thread that sends the initial presence subscription. It goes over SIP or
	 * through the web service, depending on SettingsProvider.PRESENCE_WEBSERVICE_ENABLED.
	 */
	static class SubscribeRunnable implements Runnable {

		/**
		 * The service is kept so the thread can read and replace its subscribe managers. One
		 * runnable holds at most one thread reference across runs.
		 */
		SubscribeRunnable(HalfPriceService owner) {
			this.owner = owner;
		}

		@Override
		public void run() {

			try {
				// Each run replaces the reference with a fresh thread. interrupt() on the old
				// thread only sets its interrupt flag.
				if (subscribeThread != null) {
					subscribeThread.interrupt();
					subscribeThread = null;
				}
				subscribeThread = new Thread("SubscribeInitialThread") {
					@Override
					public void run() {
						// The first two branches only mark a subscribe as pending; nothing is sent
						// from this run.
						if (PresenceWSClient.isWaitingForSoapResult) {
							PresenceWSClient.hasPendingSubscribe = true;
						} else if (ContactManager.getInstance().loadedContacts.size() == 0 && ContactManager.getInstance().pendingContacts != null
								&& ContactManager.getInstance().pendingContacts.size() > 0) {
							// No contacts are loaded yet while some are still pending, so the
							// subscribe waits.
							PresenceWSClient.hasPendingSubscribe = true;
						} else if (sipState != SipManagerState.IDLE
								&& sipState != SipManagerState.REGISTERING
								&& sipState != SipManagerState.ERROR
								&& sipState != SipManagerState.UNREGISTERING
								&& !contactsChanged && !CallScreenActivity.isActive) {

							// This branch is reached only when the state is past IDLE,
							// REGISTERING, ERROR and UNREGISTERING, contactsChanged is false and
							// no call screen is active. If no branch matches, the run does
							// nothing.
							if (HalfPriceAndroidClientActivity.loginActive) {
								// This is set before any work is done. While it stays true, later
								// runs skip this branch.
								contactsChanged = true;

								new StringBuilder("SipManager.fromRegister:: ").append(SipManager.fromRegister);
								// In the registration path both modes reuse an existing manager
								// and load contacts only when that manager is missing.
								if (SipManager.fromRegister) {
									if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
										if (owner.initialSubscribeManager2 != null) {
											String socWsUser = Common.getInstance().getLastContactsKey();
											String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
											// The last full subscribe time is stored and checked
											// on the same clock, local time plus the server
											// offset. The window is 1000*60*60*24 = 86,400,000 ms,
											// one day, which still fits in an int. A stored time
											// of 0 counts as inside the window, so with a matching
											// key it never forces a reset.
											long xDays = Common.getInstance().getLastFullSubscribeTime();

											// unchanged contact list and a full subscribe within the last day: no reset needed
											if (socWsUser.equals(socWsUser2) &&
													(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
													!Common.getInstance().isSubscribeResetForced()) {

												// Inside the window a plain subscribe goes out only
												// while no presence has been recorded. Otherwise
												// this run sends nothing.
												if (NCEPresenceSync.lastPresence.equals("")) {
													try {
														// isReset is kept equal to the reset flag passed to
														// the send in both branches.
														PresenceWSClient.isReset = false;
														sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
													} catch (ParseException e) {
														e.printStackTrace();
													}
												}

											} else {
												// Key and time are saved before the send. If
												// sendSubscribeViaWS throws ParseException they stay
												// updated, and later runs within the day take the
												// non-reset path.
												Common.getInstance().setLastContactsKey(socWsUser2);
												Common.getInstance().setLastFullSubscribeTime(
														System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

												try {
													PresenceWSClient.isReset = true;
													sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										} else {
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															// entries are split on NUL into the MSISDN and an optional name
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																// Names are added only for entries that have one, so
																// the lists can differ in length and positions do
																// not pair up. For example, "123\0Ann" and "456"
																// give MSISDNs [123, 456] and names [Ann].
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															// The mode flag is read again at callback time
															// rather than reused from when the load was
															// requested.
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	// A new WS manager gets the raw entries plus both
																	// split lists. An existing one is updated in place,
																	// with the name and MSISDN lists set before
																	// setContacts.
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	// The SIP-mode manager takes the own MSISDN and the
																	// name list. It is attached to localProfile only
																	// when first created, and later updates go to that
																	// same instance.
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															// A NullPointerException while parsing, such as from
															// a null entry in the array, discards what was
															// built. Every list is left empty rather than partly
															// filled.
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														// A null result is handled like the exception case:
														// the lists are empty and the subscribe below still
														// goes out with them.
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
													// The subscribe is sent only after the manager has
													// been set up above. In WS mode the same one-day
													// reset rule applies.
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														// In SIP mode each of the three exception types is
														// printed and dropped, and the subscribe is not
														// retried here.
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});

										}
									} else {
										// An existing SIP-mode manager is subscribed directly,
										// without reloading the phonebook.
										if (owner.initialSubscribeManager != null) {
											try {
												sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
											} catch (ParseException e) {
												e.printStackTrace();
											} catch (InvalidArgumentException e) {
												e.printStackTrace();
											} catch (SipException e) {
												e.printStackTrace();
											}
										} else {
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}

													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									}

									// This is cleared once the branch has run, so the next run
									// takes the phonebook path unless fromRegister is set again.
									SipManager.fromRegister = false;
								} else {
									new StringBuilder("ContactsDataAccess.needsQueryPhonebook:: ").append(ContactsDataAccess.needsQueryPhonebook);
									// Outside registration the phonebook is reloaded only when
									// flagged. Otherwise the existing manager is used, and
									// contacts are loaded only if it is missing.
									if (ContactsDataAccess.needsQueryPhonebook) {
										ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
											@Override
											public final void onResult(String[] contacts) {
												if (contacts != null) {
													try {

														ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

														ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
														ArrayList<String> contactName = new ArrayList<String>(contNames.size());
														String[] tmpContactInfo;
														for (String s : contNames) {
															tmpContactInfo = s.split("\0");
															contactMisdn.add(tmpContactInfo[0]);
															if (tmpContactInfo.length > 1) {
																contactName.add(tmpContactInfo[1]);
															}
														}

														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		contNames,
																		contactName,
																		contactMisdn);
															} else {
																owner.initialSubscribeManager2.nameList = contactName;
																owner.initialSubscribeManager2.msisdnList = contactMisdn;
																owner.initialSubscribeManager2.setContacts(contNames);
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(contactName);
															}
														}
													} catch (NullPointerException ex) {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
												} else {
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														if (owner.initialSubscribeManager2 == null) {
															owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																	new ArrayList<String>(),
																	new ArrayList<String>(),
																	new ArrayList<String>());
														} else {
															owner.initialSubscribeManager2.nameList = new ArrayList<String>();
															owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
															owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
														}
													} else {
														if (owner.initialSubscribeManager == null) {
															owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
															localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
														} else {
															owner.initialSubscribeManager.setContacts(new ArrayList<String>());
														}
													}
												}

												if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
													String socWsUser = Common.getInstance().getLastContactsKey();
													String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
													long xDays = Common.getInstance().getLastFullSubscribeTime();

													if (socWsUser.equals(socWsUser2) &&
															(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
															!Common.getInstance().isSubscribeResetForced()) {

														if (NCEPresenceSync.lastPresence.equals("")) {
															try {
																PresenceWSClient.isReset = false;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}

													} else {
														Common.getInstance().setLastContactsKey(socWsUser2);
														Common.getInstance().setLastFullSubscribeTime(
																System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

														try {
															PresenceWSClient.isReset = true;
															sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
														} catch (ParseException e) {
															e.printStackTrace();
														}
													}
												} else {
													try {
														sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
													} catch (ParseException e) {
														e.printStackTrace();
													} catch (InvalidArgumentException e) {
														e.printStackTrace();
													} catch (SipException e) {
														e.printStackTrace();
													}
												}
											}
										});

										// This is cleared right after the load is requested, so
										// the next run reuses the managers instead of reloading.
										ContactsDataAccess.needsQueryPhonebook = false;
									} else if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
										// The same one-day reset rule applies as in the
										// registration path.
										if (owner.initialSubscribeManager2 != null) {
											String socWsUser = Common.getInstance().getLastContactsKey();
											String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
											long xDays = Common.getInstance().getLastFullSubscribeTime();

											if (socWsUser.equals(socWsUser2) &&
													(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
													!Common.getInstance().isSubscribeResetForced()) {

												if (NCEPresenceSync.lastPresence.equals("")) {
													try {
														PresenceWSClient.isReset = false;
														sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
													} catch (ParseException e) {
														e.printStackTrace();
													}
												}

											} else {
												Common.getInstance().setLastContactsKey(socWsUser2);
												Common.getInstance().setLastFullSubscribeTime(
														System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

												try {
													PresenceWSClient.isReset = true;
													sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
												} catch (ParseException e) {
													e.printStackTrace();
												}
											}
										} else {
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}
													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									} else {

										// SIP mode reuses the existing manager and loads contacts
										// only if it is missing.
										if (owner.initialSubscribeManager != null) {
											try {
												sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
											} catch (ParseException e) {
												e.printStackTrace();
											} catch (InvalidArgumentException e) {
												e.printStackTrace();
											} catch (SipException e) {
												e.printStackTrace();
											}
										} else {
											ContactsDataAccess.getInstance().loadContacts(new Callback<String[]>() {
												@Override
												public final void onResult(String[] contacts) {
													if (contacts != null) {
														try {
															ArrayList<String> contNames = new ArrayList<String>(Arrays.asList(contacts));

															ArrayList<String> contactMisdn = new ArrayList<String>(contNames.size());
															ArrayList<String> contactName = new ArrayList<String>(contNames.size());
															String[] tmpContactInfo;
															for (String s : contNames) {
																tmpContactInfo = s.split("\0");
																contactMisdn.add(tmpContactInfo[0]);
																if (tmpContactInfo.length > 1) {
																	contactName.add(tmpContactInfo[1]);
																}
															}

															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			contNames,
																			contactName,
																			contactMisdn);
																} else {
																	owner.initialSubscribeManager2.nameList = contactName;
																	owner.initialSubscribeManager2.msisdnList = contactMisdn;
																	owner.initialSubscribeManager2.setContacts(contNames);
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), contactName);
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(contactName);
																}
															}
														} catch (NullPointerException ex) {
															if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
																if (owner.initialSubscribeManager2 == null) {
																	owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																			new ArrayList<String>(),
																			new ArrayList<String>(),
																			new ArrayList<String>());
																} else {
																	owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																	owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																	owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
																}
															} else {
																if (owner.initialSubscribeManager == null) {
																	owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																	localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
																} else {
																	owner.initialSubscribeManager.setContacts(new ArrayList<String>());
																}
															}
														}
													} else {
														if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
															if (owner.initialSubscribeManager2 == null) {
																owner.initialSubscribeManager2 = new InitialSubscribeManagerForWS(
																		new ArrayList<String>(),
																		new ArrayList<String>(),
																		new ArrayList<String>());
															} else {
																owner.initialSubscribeManager2.nameList = new ArrayList<String>();
																owner.initialSubscribeManager2.msisdnList = new ArrayList<String>();
																owner.initialSubscribeManager2.setContacts(new ArrayList<String>());
															}
														} else {
															if (owner.initialSubscribeManager == null) {
																owner.initialSubscribeManager = new InitialSubscribeManager(localProfile.getMSISDN(), new ArrayList<String>());
																localProfile.setInitialSubscribeManager(owner.initialSubscribeManager);
															} else {
																owner.initialSubscribeManager.setContacts(new ArrayList<String>());
															}
														}
													}

													if (SettingsProvider.PRESENCE_WEBSERVICE_ENABLED) {
														String socWsUser = Common.getInstance().getLastContactsKey();
														String socWsUser2 = owner.initialSubscribeManager2.getContactsKey();
														long xDays = Common.getInstance().getLastFullSubscribeTime();

														if (socWsUser.equals(socWsUser2) &&
																(xDays == 0 || (System.currentTimeMillis() + Common.getInstance().getServerTimeOffset() - xDays) < (1000 * 60 * 60 * 24)) &&
																!Common.getInstance().isSubscribeResetForced()) {

															if (NCEPresenceSync.lastPresence.equals("")) {
																try {
																	PresenceWSClient.isReset = false;
																	sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, false);
																} catch (ParseException e) {
																	e.printStackTrace();
																}
															}

														} else {
															Common.getInstance().setLastContactsKey(socWsUser2);
															Common.getInstance().setLastFullSubscribeTime(
																	System.currentTimeMillis() + Common.getInstance().getServerTimeOffset());

															try {
																PresenceWSClient.isReset = true;
																sipManager.sendSubscribeViaWS(owner.initialSubscribeManager2.subscribeContacts, true);
															} catch (ParseException e) {
																e.printStackTrace();
															}
														}
													} else {
														try {
															sipManager.sendSubscribe(owner.initialSubscribeManager.getSubscribeList());
														} catch (ParseException e) {
															e.printStackTrace();
														} catch (InvalidArgumentException e) {
															e.printStackTrace();
														} catch (SipException e) {
															e.printStackTrace();
														}
													}
												}
											});
										}
									}
								}
							}
						}
					}
				};
				subscribeThread.start();
			} catch (ExceptionInInitializerError e) {
				// Only errors raised on the calling thread while building or starting the
				// subscribe thread reach this block. Anything thrown inside the thread body is not
				// caught here.
				e.printStackTrace();
			}
		}

		private Thread subscribeThread;
		private final HalfPriceService owner;
	}

	/**
	 * Timer task that always resets call state and, only when a cancel is pending, cancels the
	 * call and then calls sendCancel.
	 */
	static class PendingCancelTask extends TimerTask {

		/**
		 * The constructor is private, so only HalfPriceService can create this task.
		 */
		private PendingCancelTask() {
		}

		@Override
		public void run() {

			// The reset runs first and unconditionally, whether or not a cancel follows.
			resetCallState();

			if (cancelPending) {
				// cancelCall runs before sendCancel, and sipManager must be non-null at this
				// point.
				cancelCall();
				sipManager.sendCancel();
			}
		}
	}
}
