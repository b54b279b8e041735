package ph.privivex.nce.background;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncStatusObserver;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import jsip.sip.InvalidArgumentException;
import jsip.sip.SipException;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import ph.privivex.commons.util.system.VibrationUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.presence.InitialSubscribeManager;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.database.UsageStatistics;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.mms.MMSAudioDialog;
import ph.privivex.nce.messages.mms.NCEVideoRecorder;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipManagerStatusListener;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

@SuppressLint("NewApi")
public class HalfPriceService extends Service implements SyncStatusObserver,
		SensorEventListener, SipManagerStatusListener {

	static final String logTag = HalfPriceService.class.getSimpleName();

	public static String statusText = "";

	public static SipManager sipManager = null;
	public static SipManagerState sipState = SipManagerState.IDLE;
	public static boolean callActive2 = false;

	public static int retryCount = 0;
	public static long lastUpdateTime = 0;
	public static String callerName = "";

	private NotificationManager notificationManager;

	public PowerManager powerManager;
	public KeyguardManager keyguardManager;
	public AudioManager audioManager = null;

	private TelephonyManager telephonyManager;
	private Ringtone ringtone = null;
	private Ringtone callWaitingTone = null;
	private Ringtone callRingtone = null;

	private ArrayList<String> messageList = null;

	private UploadPhotoWSClient uploadPhotoClient;

	private InitialSubscribeManager initialSubscribeManager = null;

	public final Handler handler = new Handler();

	public boolean busy = false;

	private final Runnable subscribeRunnable = new SubscribeRunnable(this);
	public Class<?> activityClass;
	private NetworkInfo networkInfo;
	public HalfPriceAndroidClientActivity activity;
	public Thread workerThread;

	private ArrayList<String> pendingMessages = new ArrayList<String>();
	public static TopUpPopUpMaterialDialog topUpDialog;

	public final void uploadPhoto(File file, boolean isSelf, String recipient,
			final String groupId) {
		MultipartEntity mpEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);

		try {
			// The group id takes precedence: a non-empty group id sends Prefix and ID even when
			// recipient is null. Own numbers are sent only with no group and no recipient.
			if (!TextUtils.isEmpty(groupId)) {
				mpEntity.addPart("Prefix", new StringBody(groupId));
				mpEntity.addPart("ID", new StringBody(recipient));
			} else if (recipient == null) {
				mpEntity.addPart("NCEMsisdn", new StringBody(Common.getInstance()
						.getNceMsisdn()));
				mpEntity.addPart("Msisdn", new StringBody(Common.getInstance()
						.getMsisdn()));
			} else {
				mpEntity.addPart("Room", new StringBody(recipient));
			}

			// With isSelf no photo part is attached. For the user's own profile (recipient null)
			// the request marks the photo as removed and changed.
			if (!isSelf) {
				ContentBody cbFile = new FileBody(file, "application/octet");
				mpEntity.addPart("photo", cbFile);
			} else {
				if (recipient == null) {
					Common.getInstance().setPhotoRemoved(true);
					Common.getInstance().setPhotoChanged(true);
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Each client runs one request and is never re-executed. A running upload is cancelled and
		// replaced, so only the most recent call's upload proceeds.
		if(uploadPhotoClient == null){
			uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
			uploadPhotoClient.execute(mpEntity);
		}else {
			switch (uploadPhotoClient.getStatus()) {
				case PENDING:
				case FINISHED:
					uploadPhotoClient = null;
					uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
					uploadPhotoClient.execute(mpEntity);
					break;
				case RUNNING:
					uploadPhotoClient.cancel(true);
					uploadPhotoClient = null;

					uploadPhotoClient = new UploadPhotoWSClient(isSelf, recipient);
					uploadPhotoClient.execute(mpEntity);
					break;
			}
		}

	}

	public final void scheduleSubscribe() {
		// Removing the pending callback first collapses repeated calls into one subscribe. It runs
		// 5000 ms after the last call, not the first.
		handler.removeCallbacks(subscribeRunnable);
		handler.postDelayed(subscribeRunnable, 5000);
	}

	/**
	 * Both publish helpers dereference the static sipManager and fail until it has been assigned.
	 */
	public static void stopPublish() throws NullPointerException,
			ParseException, InvalidArgumentException, SipException {
		sipManager.sendPublish(false);
	}

	public static void setPublish(boolean startPublish) throws NullPointerException,
			ParseException, InvalidArgumentException, SipException {
		sipManager.sendPublish(startPublish);
	}

	public final void onMessageReceived(String msisdn, String message) {
		// A plain incoming message is not hidden, has date 0, and has no original body or group.
		this.doMessageReceived(msisdn, message, false, 0, null, null);
	}

	public final void doMessageReceived(final String msisdn,
										final String messagePayload, final boolean hidden,
										final long messageDate, final String originalBody,
										final String groupID) {

		initRingtones();

		StringBuilder messageReceivedStringBuilder = new StringBuilder("doMessageReceived:: ");
		messageReceivedStringBuilder.append(msisdn);
		messageReceivedStringBuilder.append(": ");
		messageReceivedStringBuilder.append(messagePayload);
		messageReceivedStringBuilder.append("==voopee screen: ");
		messageReceivedStringBuilder.append(Common.getInstance().getCurrentScreen());

		// On screen 9 the whole message is handed to the handler's thread, and none of the sender
		// checks below run.
		if (Common.getInstance().getCurrentScreen() == 9) {
			handler.post(new DoMessageReceivedRunnable(this, msisdn, messagePayload, hidden, messageDate, originalBody, groupID));
		} else {
			// Only group-less messages from the keyword sender (case-insensitive) are classified.
			// Anything else is ignored here.
			if (msisdn.toLowerCase().contains("voopee") && groupID == null) {

				//Message for free topup
				if (messagePayload.toLowerCase().contains("topped-up") || messagePayload.contains("top-up")) {
					// Without the sign-up screen the message is dropped, and the top-up text and
					// sender are not stored either.
					if(SignUpActivity.getInstance() != null) {
						final String body = messagePayload;
						Common.getInstance().setTopUpMessage(body);
						Common.getInstance().setTopUpSender(msisdn);

						// The dialog is built on the sign-up activity's UI thread because this
						// method can be called from other threads.
						SignUpActivity.getInstance().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								topUpDialog = new TopUpPopUpMaterialDialog(SignUpActivity.getInstance());

								topUpDialog.setListenerCode(0);
								// TOP_UP_PROMPT gets two buttons and a balance refresh. "Invalid
								// Voucher:" gets a title and icon, and its prefix is rewritten,
								// e.g. "Invalid Voucher: your code" becomes "Your code". Anything
								// else gets a single button, with an empty negative text.
								if(body.contains(Constants.TOP_UP_PROMPT)) {
									topUpDialog.setTitle("");
									topUpDialog.setMessage(body);
									topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
									topUpDialog.negativeText = StringUtils.getString(2131624536);

									if(HalfPriceAndroidClientActivity.getInstance() != null) {
										Common.getInstance();
										Common.refreshBalance(HalfPriceAndroidClientActivity.getInstance());
									}
								}
								else if(body.contains("Invalid Voucher:"))
								{
									topUpDialog.setTitle(StringUtils.getString(2131624522));
									topUpDialog.setIcon(2131232522);

									topUpDialog.setMessage(body.replace("Invalid Voucher: your","Your"));
									topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
									topUpDialog.negativeText = "";
								}
								else {
									topUpDialog.setTitle("");
									topUpDialog.setMessage(body);
									topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
									topUpDialog.negativeText = "";
								}
								topUpDialog.show();
							}
						});

					}
				}
				else if(messagePayload.contains("monthly subscription fee will be charged automatically")){

					if(SignUpActivity.getInstance() != null){
						messageList.add(msisdn);
						handleSmsReceived(msisdn, originalBody, 0);
						final String body = messagePayload;

						Common.getInstance()
								.markSubscribed();

						// Unlike the top-up branch, this dialog is created and shown on the
						// calling thread.
						topUpDialog = new TopUpPopUpMaterialDialog(SignUpActivity.getInstance());
						topUpDialog.setListenerCode(0);

							if(body.contains(Constants.TOP_UP_PROMPT)) {
								topUpDialog.setTitle("");
								topUpDialog.setMessage(body);
								topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
								topUpDialog.negativeText = StringUtils.getString(2131624536);

								if(SignUpActivity.getInstance() != null) {
									Common.getInstance();
									Common.refreshBalance(SignUpActivity.getInstance());
								}
							}
							else if(body.contains("Invalid Voucher:"))
							{
						topUpDialog.setTitle(StringUtils.getString(2131624522));
						topUpDialog.setIcon(2131232522);

						topUpDialog.setMessage(body.replace("Invalid Voucher: your","Your"));
						topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
						topUpDialog.negativeText = "";
							}
							else {

						topUpDialog.setTitle("");
						topUpDialog.setMessage(body);
						topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
						topUpDialog.negativeText = "";
							}

						topUpDialog.show();

					}

				}
					else if (hidden) {
					Common.getInstance().setHiddenMessageBody(
							messagePayload);
					Common.getInstance().setHiddenMessageSender(
							msisdn);
				} else if  (messagePayload.toLowerCase().contains("changed sim card")) 
				{

					Common.getInstance().setSimChangeMessage(
							messagePayload);
					Common.getInstance().setSimChangeSender(
							msisdn);

				}
			}
		}
	}

	public final void showMessagePopUp(final String message) {
		if(HalfPriceAndroidClientActivity.getInstance() != null) {
			HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// isOnScreen is read when the runnable runs on the UI thread, not when it is
					// posted.
					if(HalfPriceAndroidClientActivity.isOnScreen){

						topUpDialog = new TopUpPopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
						// Listener code 1 is used here, where the sign-up dialogs use 0.
						topUpDialog.setListenerCode(1);
						if(message.contains(Constants.TOP_UP_PROMPT) || message.equals(VoopeeApplication.getAppContext().getString(2131624091))){
							topUpDialog.setTitle("");
							topUpDialog.setMessage(message);
							topUpDialog.positiveText = StringUtils.getString(2131625418).toUpperCase();
							topUpDialog.negativeText = StringUtils.getString(2131624536);

							Common.getInstance();
							Common.refreshBalance(HalfPriceAndroidClientActivity.getInstance());
						}
						else if(message.contains("Invalid Voucher:"))
						{
							topUpDialog.setTitle(StringUtils.getString(2131624522));
							topUpDialog.setIcon(2131232522);

							topUpDialog.setMessage(message.replace("Invalid Voucher: your","Your"));
							topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
							topUpDialog.negativeText = "";
						}
						else {
							topUpDialog.setTitle("");
							topUpDialog.setMessage(message);
							topUpDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
							topUpDialog.negativeText = "";
						}
						topUpDialog.show();
					}
				}
			});
		}
	}

	public final void cancelNotification() {
		// The id must match the one the notification was posted with, or nothing is cancelled.
		this.notificationManager.cancel(6000);
	}

	public final void notifyReconnected() {

		HalfPriceAndroidClientActivity.getInstance();

		// Both the sound setting and the debug flag must be on, or nothing is logged or played.
		if (NceAppSettings.Notifications.isSoundEnabled()) {

			Context context = VoopeeApplication.getAppContext();
			SharedPreferences preferences = context
					.getSharedPreferences(
							"ph.privivex.nce.DebugInfoActivity.java",
							Context.MODE_PRIVATE);
			boolean debugInfo = preferences.getBoolean(
					"isDebugEnabled", false);

			if (debugInfo) {
				SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss:SS a", Locale.ENGLISH);

				NCESMSServiceImpl
						.getInstance()
						.insertDebugInfo(
								"Reconnected. Registration successful at "
										+ df.format(new Date(System
												.currentTimeMillis()
												+ Common.getInstance()
														.getServerTimeOffset())));

				RingtoneManager ringtoneManager = new RingtoneManager(
						getApplicationContext());
				ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
				ringtoneManager.stopPreviousRingtone();
				ringtoneManager.setStopPreviousRingtone(true);

				Ringtone ringtone = RingtoneManager
						.getRingtone(
								this,
								Uri.parse("android.resource://ph.privivex.nce/2131558409"));

				if (ringtone != null) {
					ringtone.play();
				}
			}
		}
	}

	public final void logUsageStatistics(final String Action, final String Details) throws InterruptedException, ExecutionException{
		try {
			// The key uses "M-yyyy": months are not zero-padded, so the third month gives "3-"
			// plus the four-digit year. Server offset applies.
			final String yearMonth = (String) DateFormat.format("M-yyyy", System.currentTimeMillis() + Common.getInstance()
					.getServerTimeOffset());

			ExecutorService threadpool = Executors .newSingleThreadExecutor();
			CompletionService<Object> pool = new ExecutorCompletionService<Object>( threadpool );

			pool.submit(new Callable<Object>() {
		        public Object call() throws Exception {
		        	UsageStatistics.record(yearMonth, Action, Details);
		            return "success";
		        }
		    });

		    // take() blocks the calling thread until the record call finishes.
		    if( "success".equals(pool.take().get()) ) threadpool.shutdown();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}

	private void handleSmsReceived(final String fromNumber, String messagePayload, long originalMessageDate) {

	    new StringBuilder("doSmsReceivedIntent :: NCEBaseActivity.isOnScreen > ").append(NCEBaseActivity.started)
					.append(" | HalfPriceAndroidClientActivity.isOnScreen > ").append(HalfPriceAndroidClientActivity.isOnScreen)
		.append(" | HalfPriceAndroidClientActivity.isShareFacebookOnScreen > ").append(HalfPriceAndroidClientActivity.isShareFacebookOnScreen)
		.append(" | powerManager.isScreenOn() > ").append(powerManager.isScreenOn())
		.append(" | mKeyguardManager.inKeyguardRestrictedInputMode() > ").append(keyguardManager.inKeyguardRestrictedInputMode());

		if (Common.getInstance().isMessageNotificationEnabled()) {
			new StringBuilder("showPopUpForMessage :: ").append(MessageAlertDialog.getInstance());
			new StringBuilder("showPopUpForMessage :: ").append(MessageAlertDialog.isShowing);
			// Any open message alert is closed before a new notice is raised.
			if (MessageAlertDialog.getInstance() != null
					&& MessageAlertDialog.isShowing) {
				MessageAlertDialog.getInstance().close();
			}

			// An empty payload takes the number path: the open thread must match the sender by
			// normalized number. A non-empty payload must equal the open thread's group id
			// instead.
			boolean isGroupMessage = TextUtils.isEmpty(messagePayload);

			// Screen on: a visible call screen gets only the tone. In background the details view
			// is flagged to read local messages. Unlocked in foreground, a matching open
			// conversation is updated in place.
			if (powerManager.isScreenOn()) {
				if (CallScreenActivity.isActive
						&& CallScreenActivity.isVisible) {
					playRingtone(isGroupMessage, originalMessageDate);
				} else if (Utils.isInBackground()) {
					if(SmsMmsUtils.isDetailsViewOpen()){
						HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView.retrieveLocalMessages = true;
					}

					playRingtone(isGroupMessage, originalMessageDate);
				} else if (!keyguardManager.inKeyguardRestrictedInputMode()) {
					if (activity == null) {
						activity = HalfPriceAndroidClientActivity
								.getInstance();
					}

					if (activity != null) {
						new StringBuilder("halfPriceAndroidClientActivity.getState()::").append(activity.currentPage);
						new StringBuilder("halfPriceAndroidClientActivity.getMessagesManager() != null::").append(String.valueOf(activity.messagesManager != null));
						new StringBuilder("halfPriceAndroidClientActivity.getMessagesManager().getState():: ").append(activity.messagesManager != null ? (Object) Integer.valueOf(activity.messagesManager.state) : "Messages Manager is null");

						if (SmsMmsUtils.isConversationMatch(
										fromNumber,
										messagePayload,
										!TextUtils.isEmpty(messagePayload))) {
							
							String dck = activity.messagesManager.detailsView.getRecipientNumber();
							String gid = activity.messagesManager.detailsView.getGroupId();
							
							boolean conditionalCheckPasses = false;
							if (isGroupMessage) {
								if (dck != null
										&& StringUtils
												.normalizeNumber(dck)
												.equals(StringUtils.normalizeNumber(fromNumber))) {
									conditionalCheckPasses = true;
								}
							} else if (gid != null
									&& gid.equals(messagePayload)) {
								conditionalCheckPasses = true;
							}
							
							if (conditionalCheckPasses) {
								
								NCEMessageServiceImpl messageService = NCEMessageServiceImpl.getInstance();

								boolean isGroupMessage2 = !TextUtils
										.isEmpty(messagePayload);

								SmsMmsUtils
										.isConversationMatchAndMark(
												fromNumber, messagePayload,
												isGroupMessage2);

								StringBuilder whereClause = new StringBuilder();
								whereClause.append(StringUtils.buildAddressSelection(fromNumber, messagePayload));
								// Only this sender's hidden, non-MMS, non-group free-SMS rows with
								// status 1 or 2 are moved to status 3. Types 1 and 7 are left
								// alone. The update is queued with token 8 and the cookie
								// "fromNumber v@@v payload".
								whereClause.append(" AND (status=1 OR status=2) AND type!=1 AND type!=7");
								whereClause.append(" AND is_mms=0 AND hidden=1 AND (");
								whereClause
										.append("charge_type='FreeSmsLocal' OR charge_type='FreeSmsRoaming'");
								whereClause.append(") AND group_id IS NULL");

								ContentValues contentValues = new ContentValues();
								contentValues.put("status", Integer.valueOf(3));

								messageService.startUpdate(8,
										fromNumber + "v@@v" + messagePayload,
										NCEMessagingContract.Sms.messagesSmsUri,
										contentValues, whereClause.toString(),
										null);

								new StringBuilder("address::").append(fromNumber).append("selection:: ").append(StringUtils.buildAddressSelection(fromNumber, messagePayload))
										.append(" AND (status=1 OR status=2) AND is_mms=0 AND hidden=1 AND (charge_type='FreeSmsLocal' OR charge_type='FreeSmsRoaming') AND group_id IS NULL");

								// In messages-manager state 11 the tone plays and the thread
								// reloads, with no scroll check.
								if (HalfPriceAndroidClientActivity
										.getInstance().messagesManager.state == 11) {
									playRingtone(isGroupMessage, originalMessageDate);
									activity.messagesManager.detailsView.reloadMessages();
								} else {
									// A date of 0 marks a live message, which gets the wake lock
									// and the tone. Any non-zero date skips both.
									if (originalMessageDate == 0) {

										acquireScreenWakeLock();

										if (callWaitingTone != null) {
											try {

												if (callWaitingTone.isPlaying()
														|| MMSAudioDialog.isRecording
														|| NCEVideoRecorder.recording) {
													callWaitingTone.stop();
													VibrationUtils.cancel();
												} else {
													callWaitingTone.play();
													if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
														VibrationUtils
																.vibrate(getApplicationContext());
													}
												}
											} catch (IllegalStateException ed) {
												ed.printStackTrace();
											} catch (NullPointerException ed) {
												ed.printStackTrace();
											}
										}
									}

									// The last visible position is read before reloadMessages,
									// because the reload replaces the adapter contents that the
									// position refers to.
									LinearLayoutManager layoutManager = activity.messagesManager.detailsView.layoutManager;
									int i = 0;
									if (layoutManager != null) {
										i = layoutManager
												.findLastVisibleItemPosition();
									}

									activity.messagesManager.detailsView.reloadMessages();

									// If the user was at or past the last item before the reload,
									// only isFirstLoad is set. Otherwise
									// showSmsNotification(false) is called so the message still
									// gets a notice.
									if (layoutManager != null
											&& i >= SMSDetailsView
													.getThreadAdapter()
													.getItemCount() - 1) {
										SMSDetailsView.isFirstLoad = true;
									} else {
										showSmsNotification(false);
									}
								}
							} else {
								playRingtone(isGroupMessage, originalMessageDate);
							}
						} else {
							playRingtone(isGroupMessage, originalMessageDate);
						}
					} else {
						playRingtone(isGroupMessage, originalMessageDate);
					}
				} else {
					playRingtone(isGroupMessage, originalMessageDate);
				}
			} else {
				if (CallScreenActivity.isActive && CallScreenActivity.isVisible) {
					playRingtone(isGroupMessage, originalMessageDate);
				} 
				else if (Utils.isInBackground()) {
					// Every link in the chain is null-checked here because the activity may be
					// gone while in background.
					if(HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView != null)
						HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView.retrieveLocalMessages = true;

					// On a locked device only the tone plays and the open thread is not reloaded.
					if (!Utils.isDeviceLocked()) {
						playRingtone(isGroupMessage, originalMessageDate);

						if(HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView != null) {
							if(HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView.getRecipientNumber() != null) {
								if (StringUtils
										.normalizeNumber(
												HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView.getRecipientNumber())
										.equals(StringUtils.normalizeNumber(fromNumber)))
									HalfPriceAndroidClientActivity.getInstance().messagesManager.detailsView.reloadMessages();
							}
						}
					} else{
						playRingtone(isGroupMessage, originalMessageDate);
					}
				} else {
					if (!Utils.isInBackground()) {
						keyguardManager.inKeyguardRestrictedInputMode();
					}

					playRingtone(isGroupMessage, originalMessageDate);
				}
			}

		}
	}

	private void playRingtone(boolean isGroupMessage, long originalMessageDate) {
		if (originalMessageDate == 0) {
			acquireScreenWakeLock();
		}

		// A notification is posted unless the main activity is on screen, on page 3, with a
		// messages manager in state 1. Every other combination notifies.
		if (!HalfPriceAndroidClientActivity.isOnScreen
				|| HalfPriceAndroidClientActivity.getInstance() == null
				|| HalfPriceAndroidClientActivity.getInstance().currentPage != 3
				|| HalfPriceAndroidClientActivity.getInstance().messagesManager == null
				|| HalfPriceAndroidClientActivity.getInstance().messagesManager.state != 1) {
			showSmsNotification(true);
		}

		if (originalMessageDate == 0) {

			if (isGroupMessage) {
				if (ringtone != null) {

					try {
						// A tone that is already playing, or an audio or video recording in
						// progress, stops the tone and vibration instead of starting again. So a
						// second message during playback silences the first.
						if (ringtone.isPlaying() || MMSAudioDialog.isRecording
								|| NCEVideoRecorder.recording) {
							ringtone.stop();
							VibrationUtils.cancel();
						} else {
							// During an active call the tone is skipped, but vibrate mode still
							// vibrates.
							if(!CallScreenActivity.isActive)
								ringtone.play();
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
								VibrationUtils
										.vibrate(getApplicationContext());
							}

						}
					} catch (IllegalStateException ed) {
						ed.printStackTrace();
					} catch (NullPointerException ed) {
						ed.printStackTrace();
					}


				}

			} else {
				if (callRingtone != null) {

					try {
						if (callRingtone.isPlaying() || MMSAudioDialog.isRecording
								|| NCEVideoRecorder.recording) {
							callRingtone.stop();
							VibrationUtils.cancel();
						} else {
							callRingtone.play();
							if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
								VibrationUtils
										.vibrate(getApplicationContext());
							}

						}

					} catch (IllegalStateException ed) {
						ed.printStackTrace();
					} catch (NullPointerException ed) {
						ed.printStackTrace();
					}

				}
			}
		}
	}
}
