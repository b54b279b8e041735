/*
 * Reads incoming SMS PDUs from the "pdus" extra and checks each message on its own. A body
 * containing one of the verification phrases is passed to the single static SmsListener. A balance
 * reply from the expected sender has its first number after the balance phrase extracted, stored
 * in Common, and sent to the main activity with OFFLINE_BALANCE_INQUIRY_SUCCESSFUL. After that,
 * when SMS sync is enabled, static flags on MessagesThreadView and SmsObserver are raised.
 */
package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SmsObserver;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;

/**
 * Sms receiver
 */
public class SmsReceiver extends BroadcastReceiver {

	private static final String TAG = SmsReceiver.class.getSimpleName();
	/**
	 * Only one listener is held, so each setListener call replaces the previous one, and passing
	 * null stops verification texts from being delivered.
	 */
	private static SmsListener listener;

	public static void setListener(SmsListener listenerPara) {
		listener = listenerPara;
	}

	@Override
	public void onReceive(Context paramContext, Intent paramIntent) {

		final Bundle bundle = paramIntent.getExtras();

		final String VooPeeSender;
		// The expected sender name is chosen by the LOCAL_RELEASE build flag.
		if(SettingsProvider.LOCAL_RELEASE)
			VooPeeSender = SettingsProvider.BAL_SENDER;
		else
			VooPeeSender = "VooPee-XOX";

		if (bundle != null) {
			final Object[] objArr = (Object[]) bundle.get("pdus");

			// Each PDU is parsed and tested separately. A long SMS split across several PDUs is
			// therefore matched part by part, not as one joined body.
			for (int i = 0; i < objArr.length; i++) {
				final SmsMessage currentSMS = SmsMessage
						.createFromPdu((byte[]) objArr[i]);
				String senderMobileNumber = currentSMS
						.getDisplayOriginatingAddress();

				String messageBody = currentSMS.getMessageBody();

				/**
				 * Pass verification messages to the listener
				 */
				if(!TextUtils.isEmpty(messageBody) && (messageBody.contains("Your Voopee Code is") ||
						messageBody.contains("Your Voopee access number is") ||
						messageBody.contains("Enter this code into Voopee"))) {
					if (listener != null) {
						listener.onSmsReceived(messageBody);
					}
				}

				// The sender must equal the configured name or contain it in lower case. The body
				// must contain both the balance phrase and "RM".
				if (senderMobileNumber != null
						&& (VooPeeSender.equals(senderMobileNumber) || senderMobileNumber.toLowerCase().contains(
								"voopee"))
						&& !TextUtils.isEmpty(messageBody)
						&& messageBody.contains("Voopee balance is")
						&& messageBody.contains("RM")) {

					StringBuffer b = new StringBuffer();

					// The pattern matches a decimal or an integer. find(int) searches from the
					// index of the balance phrase, so only the first number after it is taken:
					// "balance is RM12.50" yields "12.50". If no number follows the phrase, an
					// empty string is stored and forwarded.
					Pattern p = Pattern
							.compile("[0-9]*\\.[0-9]+|[0-9]+");
					Matcher m = p.matcher(messageBody);
					if (m.find(messageBody.indexOf("Voopee balance is")))
						b.append(m.group());

					m.reset();
					String extractedBalance = b.toString().replace("R", "")
							.replace("M", "");
					Common.getInstance().setBalance(extractedBalance);

					final Intent notificationIntent = new Intent(
							paramContext, HalfPriceAndroidClientActivity.class);
					notificationIntent
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					notificationIntent
							.putExtra(
									"sip state",
									SipManagerState.OFFLINE_BALANCE_INQUIRY_SUCCESSFUL);
					notificationIntent.putExtra("balance",
							extractedBalance);
					paramContext.startActivity(notificationIntent);
				}
			}
		}

		// Runs for every broadcast this receiver gets, including one without extras, once the
		// per-message checks are done.
		if(Common.getInstance().isSmsSyncEnabled()){
			MessagesThreadView.pendingDelete = true;
			SmsObserver.receivedSms = true;
		}
	}

	public interface SmsListener {
		public void onSmsReceived(String msgStr);

	}


}
