/*
 * Handles Firebase push messages whose "address" differs from the own account, once prefixes are
 * stripped by StringUtils.removePrefix, and picks a reaction from the "method" value, the Android
 * version and the SIP state. On Android O and later, call and message pushes become local
 * notifications while SIP is offline and go to NCEOmsServiceImpl.onPushNotification while it is
 * online. Below O they start HalfPriceService, except a call while SIP is online, which is
 * forwarded. Moods pushes always become notifications. onMessageReceived fills the value fields
 * and showNotification reads them, loading the sender's photo on an IO thread and posting the
 * notification on the main thread.
 */
package ph.privivex.nce.background.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.concurrent.Callable;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.service.impl.NCEOmsServiceImpl;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.moods.util.MoodsRetrofitUtil;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	/**
	 * Used to name the wake lock in showNotification.
	 */
	public final String tag = MyFirebaseMessagingService.class.getSimpleName();
	/**
	 * These fields hold the values of the latest message. showNotification copies the values it
	 * needs before the photo lookup, so a message arriving in between does not replace them.
	 */
	private String method, senderAddress, targetAddress, notificationText,
			eventType, groupName, groupDescription, groupId, groupPhoto,
			uniqueId, notifId, readNotif, sourceId, sourceType;
	private NotificationCompat.Builder notificationBuilder;
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private int smallIconRes;
	/**
	 * Recomputed for every accepted message before the method is dispatched.
	 */
	boolean isSipOnline;

	@Override
	public final void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		// A message passes only when its data has a non-empty "address" that, with prefixes
		// stripped, is not the own account, so pushes from the user's own address are ignored.
		if (remoteMessage.getData() != null
				&& remoteMessage.getData().containsKey(
						"address")
				&& !TextUtils.isEmpty((String) remoteMessage
						.getData().get("address"))
				&& !(StringUtils.removePrefix(remoteMessage
						.getData().get("address"))).equals(StringUtils.removePrefix(Common.getInstance()
						.getAccount()))) {

			// These six values are read for every accepted message; the moods-only fields further
			// down are set only by moods pushes and otherwise keep the values from an earlier one.
			method = remoteMessage.getData().get("method");
			senderAddress = (String) remoteMessage
					.getData().get("address");
			targetAddress = (String) remoteMessage
					.getData().get("targetAddress");
			eventType = (String) remoteMessage.getData()
					.get("eventType");
			groupName = (String) remoteMessage.getData()
					.get("groupName");
			groupId = (String) remoteMessage.getData()
					.get("groupId");
			uniqueId = (String) remoteMessage.getData()
					.get("uniqueId");

			// isSipOnline is false unless the SIP service exists and reports an online state.
			isSipOnline = false;
			if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
				isSipOnline = Utils.isSipOnline(SipManager.getInstance().getHalfPriceService().getSipState());
			}

			// A missing or empty method, or one that is none of call, message and moods, leads to
			// no action.
			if (!TextUtils.isEmpty(method)) {
				if (NceAppSettings.Notifications.isFcmToastEnabled()) {
					// The toast is posted to the main looper because onMessageReceived runs on a
					// background thread, not the UI thread.
					new Handler(Looper.getMainLooper())
							.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(VoopeeApplication.getAppContext(), "Receiving FCM " + method, Toast.LENGTH_LONG).show();
								}
							});
				}
				if (method.equalsIgnoreCase("call")) {
					// On O and later with SIP offline, a "invite" callType gives an incoming-call
					// notification (type 0) unless the call screen is already showing; any other
					// or missing callType gives a missed-call notification (type 1).
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (!isSipOnline) {
							String callType = remoteMessage.getData().get("callType");
							if (!TextUtils.isEmpty(callType) && callType.equalsIgnoreCase("invite") ) {
								//Show notification only if CallScreenActivity is not active
								if (!CallScreenActivity.isActive) {
									showNotification(0);
								}
							} else {
								//show notification for missing call
								showNotification(1);
							}
						} else {
							if (NCEOmsServiceImpl.getInstance() != null) {
								NCEOmsServiceImpl.getInstance().onPushNotification();
							}
						}
					} else {
						// Below O, a call is forwarded only when SIP is online and the OMS service
						// exists; in every other case HalfPriceService is started.
						if (isSipOnline && NCEOmsServiceImpl.getInstance() != null) {
							NCEOmsServiceImpl.getInstance().onPushNotification();
						} else {
							startHalfPriceService();
						}
					}
				} else if (method.equalsIgnoreCase("message")) {
					// Message pushes follow the same split: a type 2 notification on O and later
					// while SIP is offline, otherwise forwarding, and HalfPriceService below O.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						if (!isSipOnline) {
							showNotification(2);
						} else {
							if (NCEOmsServiceImpl.getInstance() != null) {
								NCEOmsServiceImpl.getInstance().onPushNotification();
							}
						}
					} else {
						startHalfPriceService();
					}
				} else if (method.equalsIgnoreCase("moods")) {
					// These extra values are read only here and travel to the main activity as
					// intent extras in showNotification's type 3 case.
					groupDescription = (String) remoteMessage
							.getData()
							.get("groupDescription");
					groupPhoto = (String) remoteMessage
							.getData().get("groupPhoto");
					notifId = (String) remoteMessage.getData()
							.get("notifId");
					readNotif = (String) remoteMessage
							.getData().get("readNotif");
					sourceId = (String) remoteMessage.getData()
							.get("sourceId");
					sourceType = (String) remoteMessage
							.getData().get("sourceType");
					showNotification(3);
				}


			}
		}
	}

	/**
	 * Type 0 is an incoming call, 1 a missed call, 2 a message and 3 a moods update. The method
	 * wakes the screen, builds the intent for the main activity, picks the text, icon and extras
	 * by type, then loads the sender's photo asynchronously and posts the notification once the
	 * photo arrives.
	 */
	private void showNotification(int type) {
		// The PowerManager and the wake lock are created once and reused for later messages.
		if (powerManager == null) {
			powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		}
		if (wakeLock == null) {
			wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, tag + "_WakeLock");
		}
		// The timed acquire releases itself after 3000 ms, and ACQUIRE_CAUSES_WAKEUP turns the
		// screen on when the notification arrives; a lock that is still held is not acquired
		// again.
		if (!wakeLock.isHeld()) {
			wakeLock.acquire(3000);
		}
		final int avatarSize = SmsMmsUtils.getAvatarSize();

		Intent notificationIntent = new Intent(getApplicationContext(), HalfPriceAndroidClientActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);

		NotificationManager notificationManager = (NotificationManager) VoopeeApplication.getAppContext().getSystemService(NOTIFICATION_SERVICE);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			// On O and later a channel is required; creating it again with the same id "8000"
			// keeps a single channel, and its sound is cleared so posts on it make no sound.
			NotificationChannel mChannel = new NotificationChannel("8000", "FCM Notification", NotificationManager.IMPORTANCE_HIGH);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
			notificationBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext(), "8000");
		} else {
			notificationBuilder = new NotificationCompat.Builder(VoopeeApplication.getAppContext());
		}

		String senderNumber = StringUtils.removePrefix(senderAddress);
		// The title is the contact's display name when the stripped sender number is in
		// contactInfoMap with a contact id; otherwise it is the formatted sender address.
		final CharSequence title = (ContactManager.getInstance().contactInfoMap.get(senderNumber) != null && ContactManager.getInstance().contactInfoMap.get(senderNumber).getContactId() != null) ?
				ContactManager.getInstance().contactInfoMap.get(senderNumber).getDisplayName() : PhoneUtils.formatPhoneNumber(senderAddress);
		// prepare content text depending on notification type
		switch (type) {
			case 0:
				// The FCM_CALL action and the contact name let the main activity react to the
				// incoming call.
				notificationText = StringUtils.getString(R.string.fcm_notif_incoming);
				smallIconRes = R.drawable.ic_incoming_call;
				notificationIntent.setAction("FCM_CALL");
				notificationIntent.putExtra("contact name", title);
				break;
			case 1:
				notificationText = StringUtils.getString(R.string.fcm_notif_missed_call);
				smallIconRes = R.drawable.ic_missed_call;
				// No action is set for a missed call; selecting tab 2 decides the tab the main
				// activity shows.
				Common.getInstance().setSelectedTab(2);
				break;
			case 2:
				notificationIntent.setAction("FCM_MESSAGE");
				smallIconRes = R.drawable.ic_notif_message;
				// An "add" event gives the added-to-group text, using the group name or the
				// unknown-group fallback. Any other non-empty eventType sets no text here, so
				// notificationText keeps its earlier value.
				if (!TextUtils.isEmpty(eventType)) {
					if (eventType.equalsIgnoreCase("add")) {
						notificationText = StringUtils.getString(R.string.fcm_notif_add_group)
								+ ((!TextUtils.isEmpty(groupName)) ? groupName : StringUtils.getString(R.string.chat_unknown_group));
					}
				} else {
					// Without an eventType, a groupId marks a group message; otherwise the
					// direct-message text is used.
					if (!TextUtils.isEmpty(groupId)) {
						notificationText = StringUtils.getString(R.string.fcm_notif_msg_group)
								+ ((!TextUtils.isEmpty(groupName)) ? groupName : StringUtils.getString(R.string.chat_unknown_group));
					} else {
						notificationText = StringUtils.getString(R.string.fcm_notif_sent_you_message);
					}
				}
				break;
			case 3:
				smallIconRes = R.drawable.ic_stat_voopee;
				// React and comment events append groupName to their text; other eventTypes set no
				// text here.
				if (!TextUtils.isEmpty(eventType)) {
					if (eventType.equalsIgnoreCase("react")) {
						notificationText = StringUtils.getString(R.string.fcm_notif_incoming_react) + groupName;
					} else if (eventType.equalsIgnoreCase("comment")) {
						notificationText = StringUtils.getString(R.string.fcm_notif_incoming_comment) + groupName;
					}
				}
				// the main activity opens the post or the group the push tells of
				notificationIntent.putExtra("sip state", SipManagerState.MOOD_UPDATE_RECEIVED);
				// The push's uniqueId is passed as the post id; KEY_NOTIF_TEXT takes the text
				// chosen just above, so these puts must follow it.
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_POST_ID, uniqueId);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_GROUP_ID, groupId);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_GROUP_NAME, groupName);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_GROUP_DESC, groupDescription);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_GROUP_IMAGE, groupPhoto);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_NOTIF_ID, notifId);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_READ_NOTIF, readNotif);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_NOTIF_TEXT, notificationText);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_SOURCE_TYPE, sourceType);
				notificationIntent.putExtra(MoodsNotificationEvent.KEY_SOURCE_ID, sourceId);
				break;
			default:
				break;
		}
		final String sender = senderAddress;
		final String text = notificationText;
		final int icon = smallIconRes;
		final NotificationCompat.Builder builder = notificationBuilder;
		// call runs on an IO thread and onNext on the main thread, so the contact lookup and
		// bitmap work stay off the UI thread.
		MoodsRetrofitUtil.wrapObservable(Observable.fromCallable(new Callable<Bitmap>() {
			@Override
			public Bitmap call() throws Exception {
				ContactInfo cInfo = ContactManager.getInstance().contactInfoMap.get(StringUtils.removePrefix(sender));
				Bitmap contactPhoto;
				if (cInfo != null) {
					// A contact entry without an id passes -1 to getContactBitmap; the bitmap is
					// scaled to a square of avatarSize and cropped to a circle, and senders not in
					// the map get the placeholder bitmap.
					long contactId = cInfo.getContactId() != null ? Long.valueOf(cInfo.getContactId()) : -1;
					Bitmap scaledPhoto = Bitmap.createScaledBitmap(BitmapUtils.getContactBitmap(contactId), avatarSize, avatarSize, false);
					VoopeeApplication.getAppContext().getResources().getColor(R.color.Item_68);
					contactPhoto = BitmapUtils.cropCircle(scaledPhoto, 1);
				} else {
					contactPhoto = BitmapUtils.getPlaceholderBitmap(getApplicationContext());
				}
				return contactPhoto;
			}
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())).subscribe(new Observer() {
			@Override
			public void onCompleted() {
			}

			// A failure in the photo lookup ends here, so no notification is posted for that
			// message.
			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Object o) {

				Bitmap contactPhoto = (Bitmap) o;
				// Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent is
				// reused with the new extras replacing the earlier ones.
				PendingIntent intent = PendingIntent.getActivity(VoopeeApplication.getAppContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setLights(Color.argb(0, 115, 0, 255), 1000, 5000)
						.setContentTitle(title)
						.setContentText(text)
						.setSmallIcon(icon)
						.setWhen(System.currentTimeMillis())
						.setLargeIcon(contactPhoto)
						.setContentIntent(intent)
						.setShowWhen(true)
						.setDefaults(NotificationCompat.DEFAULT_VIBRATE)
						.setPriority(4)
						.setGroupSummary(true);
				// The fixed id 8000 makes each notification replace the previous one, so only the
				// latest push stays visible.
				notificationManager.notify(8000, builder.build());
			}
		});
	}

	/**
	 * Starts the half price service.
	 */
	private void startHalfPriceService() {

		// The current network info goes in the "networkInfo" extra, and the action is set to
		// CONNECTIVITY_ACTION before the service is started.
		Intent intent = new Intent(this, HalfPriceService.class);
		intent.putExtra("networkInfo",
				NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext()));
		intent.setAction(ConnectivityManager.CONNECTIVITY_ACTION);
		startService(intent);
	}
}
