/*
 * On boot, compares the SIM's phone number, subscriber ID or serial with the values kept in
 * Common, then opens DialogLaunchActivity with "user-state" set to 2 on a match or 3 on a
 * mismatch. If the SIM is not ready yet, one static listener waits for signal-strength updates and
 * runs the check again once the SIM reports ready, then stops listening. Each completed check
 * overwrites the stored values with the current ones.
 */
package ph.privivex.nce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

public class BootCompleteReceiver extends BroadcastReceiver {

	/**
	 * Registered while the SIM is not ready; a positive GSM strength, granted permissions and a
	 * ready SIM start the check again.
	 */
	static class SimStateListener extends PhoneStateListener {
		private final Context context;

		SimStateListener(Context context) {
			this.context = context;
		}
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			if (PermissionUtils.hasPermissions(VoopeeApplication.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)
					&& signalStrength.getGsmSignalStrength() > 0) {
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				int state = telephonyManager.getSimState();
				if (state == TelephonyManager.SIM_STATE_READY) {
					handleSimState(context);
				}
			}
		}
	}

	/**
	 * Static so every call reuses one listener and can unregister it once the SIM is ready.
	 */
	private static SimStateListener simStateListener = null;

	private static void handleSimState(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int state = telMgr.getSimState();
		if (state == TelephonyManager.SIM_STATE_READY) {
			// Stops listening first, so later signal changes do not launch the dialog again.
			if (simStateListener != null)
				telMgr.listen(simStateListener, PhoneStateListener.LISTEN_NONE);

			String currentPhoneNumber = telMgr.getLine1Number();
			String currentSubscription = telMgr.getSubscriberId();
			String currentSIMSerialNumber = telMgr.getSimSerialNumber();
			// On API 22 and later, values from the subscription in slot 0, when there is one,
			// replace those read from TelephonyManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				SubscriptionManager subscriptionManager = SubscriptionManager.from(VoopeeApplication.getInstance());
				SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
				if (subscriptionInfo != null) {
					currentPhoneNumber = subscriptionInfo.getNumber();

					int subs = subscriptionInfo.getSubscriptionId();
					try {
						// getSubscriberId(int) is called through reflection; if that fails, the
						// value from getSubscriberId() is kept.
						Class<?> c = Class.forName("android.telephony.TelephonyManager");
						Method m = c.getMethod("getSubscriberId", int.class);
						Object imsi = m.invoke(telMgr, subs);

						currentSubscription = (String) imsi;
					} catch(Exception e) {
						e.printStackTrace();
					}

					currentSIMSerialNumber = subscriptionInfo.getIccId();
				}
			}
			Intent intent = new Intent(context, DialogLaunchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Order of preference: a non-empty phone number, then a 15-character subscriber ID,
			// then the serial; if none applies, the intent has no "user-state" extra.
			if (currentPhoneNumber != null && !currentPhoneNumber.isEmpty()) {
				intent.putExtra("user-state", currentPhoneNumber.equals(Common.getInstance().getPhoneNumber()) ? 2 : 3);
			} else if (currentSubscription != null && currentSubscription.length() == 15) {
				intent.putExtra("user-state", currentSubscription.equals(Common.getInstance().getSubscriberId()) ? 2 : 3);
			} else if (currentSIMSerialNumber != null) {
				intent.putExtra("user-state", currentSIMSerialNumber.equals(Common.getInstance().getSimSerialNumber()) ? 2 : 3);
			}
			// Stored after comparing, so the next boot is compared against this SIM.
			Common.getInstance().setPhoneNumber(currentPhoneNumber);
			Common.getInstance().setSubscriberId(currentSubscription);
			Common.getInstance().setSimSerialNumber(currentSIMSerialNumber);

			context.startActivity(intent);

		} else {
			if (simStateListener == null) {
				simStateListener = new SimStateListener(context);
			}
			telMgr.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
		}
	}

	@Override
	public void onReceive(Context context, Intent i) {
		// Does nothing unless the permissions are granted.
		if (PermissionUtils.hasPermissions(VoopeeApplication.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
			if (i.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				handleSimState(context);
			}
		}
	}
}
