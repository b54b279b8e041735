/*
 * Routes notification broadcasts by comparing the intent's action string with a fixed set of
 * action names. Depending on the action, it reopens the main client activity with extras copied
 * from the broadcast, places a call, sends a quick reply as a single or group message, or passes
 * accept or decline to the live call screen. Most branches do nothing while
 * MoodsPostActivity.isStarted is true; the quick reply branch and the accept and decline call
 * branches skip that check. Services and activities are reached through their static getInstance
 * singletons, so the receiver itself keeps no state.
 */
package ph.privivex.nce.background;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.contacts.ContactCache;
import ph.privivex.nce.messages.notification.SMSNotification;
import ph.privivex.nce.moods.event.MoodsNotificationEvent;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Notification intent receiver class
 */
public class NotificationReceiver extends BroadcastReceiver {
	public static final String TAG = NotificationReceiver.class
			.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		// Both actions share one path: the "view" and "counter" extras are copied unchanged into a
		// new-task intent for the main activity. A missing "view" arrives as null and a missing
		// "counter" as 0, because Bundle.getInt defaults to 0.
		if (intent.getAction().equals("ph.privivex.nce.delete_notification") ||
				intent.getAction().equals("ph.privivex.nce.notify_missed_calls_notification")) {
			if (!MoodsPostActivity.isStarted) {
			Bundle bundle = intent.getExtras();
			String viewId = bundle.getString("view");
			int counter = bundle.getInt("counter");
			Intent notificationIntent = new Intent(context,
					HalfPriceAndroidClientActivity.class);
			// A receiver's Context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
			// to start an activity from it; every launch in this class sets the flag.
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("view", viewId);
			notificationIntent.putExtra("counter", counter);
			context.startActivity(notificationIntent);
			}
		}

		else if (intent.getAction().equals("ph.privivex.nce.call_action")) {
			// The number is read before the Moods check, but it is only used when that check
			// passes.
			String phoneNumber = intent.getStringExtra("phoneNumber");
			if (!MoodsPostActivity.isStarted) {

			if (!TextUtils.isEmpty(phoneNumber)) {
				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Clears the notification posted under id 3000 before dialling; the message branch
				// below clears the same id.
				notificationManager.cancel(3000);

				new ContactCache();
				// The display name is looked up in ContactCache by the raw number and passed to
				// the call service together with that number.
				NCECallServiceImpl.getInstance().makeCall(phoneNumber, ContactCache.getDisplayName(phoneNumber));

				// ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade and other system
				// dialogs once the action has been handled.
				Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
				context.sendBroadcast(closeIntent);
			}


			else {
				// Reached only when the number is null or empty. The long toast uses the main
				// activity instance as its context, not the receiver's context.
				Toast.makeText(HalfPriceAndroidClientActivity.getInstance(), 2131624883,
						Toast.LENGTH_LONG).show();

			}
		}}

		// message details
		else if (intent.getAction().equals("ph.privivex.nce.message_action")) {
			// Unlike the call branch, this branch does no empty check, so a null "phoneNumber"
			// extra is forwarded as the "address" extra. After the launch it clears notification
			// 3000 and closes system dialogs, as the call branch does.
			if (!MoodsPostActivity.isStarted) {
			String phoneNumber = intent.getStringExtra("phoneNumber");
			Bundle dataBundle = intent.getExtras();
			SipManagerState sipState = (SipManagerState) dataBundle
					.get("sip state");

			new StringBuilder("NotificationReceiver --> Display Name :: name, Address :: ")
					.append(phoneNumber).append(" SipManagerState :: ").append(sipState);

			Intent notificationIntent = new Intent(context,
					HalfPriceAndroidClientActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("sip state",
					sipState);
			notificationIntent.putExtra("address",
					phoneNumber);
			context.startActivity(notificationIntent);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager
					.cancel(3000);

			Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			context.sendBroadcast(closeIntent);
		}}

		else if (intent.getAction().equals("ph.privivex.nce.sms_notification")) {
			if (!MoodsPostActivity.isStarted) {
				// The branch acts only when Common reports screen value 9. For any other value the
				// broadcast is dropped without effect.
				if(Common.getInstance().getVoopeeScreen() == 9) {
					new StringBuilder("Common.getInstance().getVoopeeScreen()")
							.append(Common.getInstance().getVoopeeScreen());
					Bundle dataBundle = intent.getExtras();
					String phoneNumber = dataBundle.getString("address");
					SipManagerState sipState = (SipManagerState) dataBundle
							.get("sip state");

					new StringBuilder("NotificationReceiver --> Display Name :: name, Address :: ")
							.append(phoneNumber).append(" SipManagerState :: ").append(sipState);

					Intent notificationIntent = new Intent(context,
							HalfPriceAndroidClientActivity.class);
					// Both arms set the same flag and the same two extras, so the launched intent
					// is identical whatever the sip state is.
					if (sipState == SipManagerState.SMS_MESSAGE_RECEIVED) {
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("sip state",
								sipState);
						notificationIntent.putExtra("address",
								phoneNumber);

					} else {
						notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						notificationIntent.putExtra("sip state",
								sipState);
						notificationIntent.putExtra("address",
								phoneNumber);
					}
					context.startActivity(notificationIntent);
				} }
		}

		// in moods [New Sign Up notification]
		else if (intent.getAction().equals("ph.privivex.nce.new_sign_up_notification")) {
			// Forwards only the "address" and "sip state" extras to the main activity.
			if (!MoodsPostActivity.isStarted) {
			Bundle dataBundle = intent.getExtras();
			String phoneNumber = dataBundle
					.getString("address");
			SipManagerState sipState = (SipManagerState) dataBundle
					.get("sip state");

			Intent notificationIntent = new Intent(context,
					HalfPriceAndroidClientActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("sip state",
					sipState);
			notificationIntent.putExtra("address",
					phoneNumber);
			context.startActivity(notificationIntent);
		}
		}

		// Moods notification
		else if (intent.getAction()
				.equals("ph.privivex.nce.moods_notification")) {
			if (!MoodsPostActivity.isStarted) {
			Bundle dataBundle = intent.getExtras();

			// Every Moods extra is read through the MoodsNotificationEvent key constants. A
			// missing key yields null, and putExtra forwards that null.
			String data = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_DATA);
			String direct_type = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_DIRECTTYPE);
			String name = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_NAME);
			String action = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_ACTION);
			String group_id = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_GROUP_ID);
			String type = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_TYPE);
			String feed_id = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_FEED_ID);
			String msg = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_MESSAGE);
			String postPhoneNo = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_POST_PHONNUMBER);
			String postName = dataBundle
					.getString(MoodsNotificationEvent.INTENT_EXTRA_POST_NAME);

			SipManagerState sipState = (SipManagerState) dataBundle
					.get("sip state");

			Intent notificationIntent = new Intent(context,
					HalfPriceAndroidClientActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			notificationIntent.putExtra("sip state",
					sipState);

			// Because && binds tighter than ||, the message test reads: contains "added", OR
			// (contains "other" or "and") AND does not contain "your post". For example, "A added
			// your post" takes this branch, while "A and 2 others liked your post" falls to the
			// else branch. This branch leaves out the data, post phone number and post name
			// extras.
			if (!TextUtils.isEmpty(direct_type) && !TextUtils.isEmpty(msg)
					&& (msg.contains("added") || (msg.contains("other") || msg
							.contains("and")) && !msg.contains("your post"))) {

				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_DIRECTTYPE,
						direct_type);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_NAME, name);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_ACTION, action);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_GROUP_ID,
						group_id);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_TYPE, type);
				notificationIntent.putExtra(MoodsNotificationEvent.INTENT_EXTRA_FEED_ID,
						feed_id);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_MESSAGE, msg);
			}

			else {
				// The fallback forwards every extra, including data and both post fields.
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_DATA, data);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_DIRECTTYPE,
						direct_type);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_NAME, name);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_ACTION, action);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_GROUP_ID,
						group_id);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_TYPE, type);
				notificationIntent.putExtra(MoodsNotificationEvent.INTENT_EXTRA_FEED_ID,
						feed_id);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_MESSAGE, msg);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_POST_PHONNUMBER,
						postPhoneNo);
				notificationIntent.putExtra(
						MoodsNotificationEvent.INTENT_EXTRA_POST_NAME,
						postName);
			}

			context.startActivity(notificationIntent);
		}
		}

		// Quick Reply Notification
		else if (intent.getAction().equals("ph.privivex.nce.reply_action")) {
			// This branch runs even while MoodsPostActivity is started. When the broadcast has no
			// extras, nothing happens.
			Bundle dataBundle = intent.getExtras();
			if (dataBundle != null) {
				String phoneNumber = dataBundle
						.getString("address");
				String gorupAddress = dataBundle
						.getString("group address");
				// notifID defaults to 0 when it is absent. Both that id and the fixed quick-reply
				// id are cancelled below before the reply is sent.
				int notifID = dataBundle.getInt("notifID", 0);

				NotificationManager notificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);

				// Cancel notification based on notifID
				notificationManager.cancel(notifID);
				// Cancel the quick reply notification
				notificationManager.cancel(2131232521);

				// The reply text is taken from the intent by SMSNotification.getReplyText. When it
				// is null, null is passed as the message body to either send call.
				CharSequence message = SMSNotification.getReplyText(intent);
				new StringBuilder("NotificationReceiver address: ").append(phoneNumber)
						.append(", gorupAddress : ").append(gorupAddress)
						.append(", message: ").append((Object) message);
				if (NCESMSServiceImpl.getInstance() != null) {
					// A non-empty address without the group prefix is sent as a single SMS. Every
					// other address, including a null or empty one, takes the group path.
					if (!TextUtils.isEmpty(phoneNumber) && !phoneNumber.startsWith("VOOPEEGROUP:")) {
						NCESMSServiceImpl.getInstance().sendMessage(phoneNumber, message != null ? message.toString() : null,
								false, null, "0", "", "", "");
						if (NCEMessageServiceImpl.getInstance() != null) {
							// After a single send, the thread for that address is updated, and
							// only when the message service singleton exists.
							NCEMessageServiceImpl.getInstance().updateThread(phoneNumber, "", true);
						}
					} else {
						// The group prefix is stripped to get the encoded group address. A null
						// address stays null and is passed to splitGroupAddress as is.
						String strGroupEncodedNo = null;
						if (phoneNumber != null) {
							strGroupEncodedNo = phoneNumber.replace("VOOPEEGROUP:", "");
						}

						// Fields 1, 3, 4 and 6 of the split result fill the Room, so the split
						// must yield at least seven entries.
						String[] strArrNewEncodedTo = SmsMmsUtils.splitGroupAddress(strGroupEncodedNo);

						Room objRegroupDataModel = new Room();
						objRegroupDataModel.groupId = strArrNewEncodedTo[1];
						objRegroupDataModel.groupName = strArrNewEncodedTo[3];
						objRegroupDataModel.ownerId = strArrNewEncodedTo[4];
						objRegroupDataModel.members = strArrNewEncodedTo[6];

						// The group thread is created from the "group address" extra and the
						// encoded address before the group message is sent through it.
						NCEMessageServiceImpl.getInstance().createGroupThread(gorupAddress, strGroupEncodedNo, "");

						NCESMSServiceImpl.getInstance().sendGroupMessage(gorupAddress,
								message != null ? message.toString() : null, strGroupEncodedNo, null, false, null,
								"0", null, "", false, objRegroupDataModel, false, null);
					}
				}
				// Runs after both the single and the group path, and also when the SMS service
				// singleton is null. It uses the normalised form of the raw address.
				SmsMmsUtils.markThreadAsRead(StringUtils.normalizeNumber(phoneNumber));
			}
		}
		else if (intent.getAction().equals("ph.privivex.nce.action_decline_call")) {
			// Decline, like accept below, is ignored when no CallScreenActivity instance exists.
			CallScreenActivity activity = CallScreenActivity.getInstance();
			if(activity != null) {
				activity.declineCall();
			}
		}
		else if(intent.getAction().equals("ph.privivex.nce.action_accept_call")) {
			CallScreenActivity activity = CallScreenActivity.getInstance();
			if(activity != null) {
				activity.acceptCall();
			}
		}
	}
}
