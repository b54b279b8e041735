/*
 * Lists favorite contacts matched by a SIM selection query and lets the user pick several by
 * tapping. On Send, it texts each picked number a message containing the user's own plus-prefixed
 * number. Row taps toggle a per-position flag in the adapter and add or remove the number text in
 * selectedNumbers, which also drives the Send button's count and enabled state. Each SMS gets its
 * own request code so self-removing receivers can match the sent and delivered broadcasts to that
 * message. A confirmed send is stored in the sent box, and a failure in the failed box with a
 * popup.
 */
package ph.privivex.nce.signup.dialog;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.database.model.NCEContactsDBModel;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.signup.adapters.SendSMSTellMyFriendsAdapter;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class SelectTellMyFriendsDialog extends OptimizedDialog implements View.OnClickListener, AdapterView.OnItemClickListener {

	private SendSMSTellMyFriendsAdapter adapter;
	private final MoreManager moreManager;
	private ListView listView;
	private Button sendButton;
	private Button cancelButton;
	private String message;
	private String currentNumber;
	private ArrayList<String> selectedNumbers;
	private final Context context;
	
	/**
	 * These hold concatenations, with no separator, of the numbers passed to sendSms and of the
	 * numbers confirmed sent. Their lengths are compared each time a confirmation arrives.
	 */
	private String sentNumbers = "";
	private String confirmedSent = "";
	
	/**
	 * Static, so codes keep rising across dialog instances and each sendSms call gets
	 * PendingIntents and a filter value of its own.
	 */
	private static int smsRequestCode;
	
	public SelectTellMyFriendsDialog(Context context) {
		super(context);
		this.context = context;
		this.moreManager = null;
	}
	
	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_sms_tell_my_friends_dialog);
		
		// The window height leaves 72 dp (as converted by Utils.dpToPx) of the screen height
		// uncovered.
		int desiredHeight = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels - Utils.dpToPx(72);
		
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, desiredHeight);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setDimAmount(0.3f);
		
		selectedNumbers = new ArrayList<>();
		listView = (ListView) findViewById(R.id.send_sms_list_view);
		sendButton = (Button) findViewById(R.id.c_btnSend);
		cancelButton = (Button) findViewById(R.id.c_btnCancel);
		
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setOnItemClickListener(this);
		
		// Send starts disabled with a count of zero until onItemClick adds a number.
		sendButton.setEnabled(false);
		
		sendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		sendButton.setText(VoopeeApplication.getAppContext().getString(R.string.send) + " (" + 0 + ")");
		sendButton.setEnabled(false);
		sendButton.setText(VoopeeApplication.getAppContext().getString(R.string.send) + " (" + 0 + ")");
		sendButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.disabled));
		
		// Favorites rows are limited by the SIM selection and sorted by display name with locale
		// collation. The adapter reads its name and number columns from this projection.
		Cursor cur = context.getContentResolver().query(NCEContactsDBModel.NCEFavoritesDBModel.dataUri, NCEContactsDBModel.NCEFavoritesDBModel.favoritesProjection,
				NCEContactsDBModel.NCEFavoritesDBModel.simSelection, null, ContactsContract.Data.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		
		adapter = new SendSMSTellMyFriendsAdapter(context, cur);
		listView.setAdapter(adapter);
	}
	
	@Override
	public void onClick(View v) {
		if (v == sendButton) {
			String myNumber = String.valueOf(Common.getSettings().getMobileNumber());
			myNumber = Constants.withPlusPrefix ( myNumber);
			
			// The same message text goes to every selected number.
			message = StringUtils.getString(R.string.available) +" "+ myNumber +". " + StringUtils.getString(R.string.nce_my_private_num_message);
			
			// Null entries are skipped. Every other number is sent and then appended to
			// sentNumbers.
			for (int i = 0; i < selectedNumbers.size(); i++) {
				currentNumber = selectedNumbers.get(i);
				if (currentNumber != null) {
					sendSms(currentNumber, message);
					sentNumbers += currentNumber;
				}
			}
		} else if (v == cancelButton) {
			cancel();
		}
		
		// Reached for both buttons, so the dialog closes right after the sends are queued, before
		// any result comes back.
		dismiss();
	}
	
	private void sendSms(final String phoneNumber, final String body) {
		
		// SMS sent pending intent
		final int requestCode = ++smsRequestCode;
		// The request code is both the PendingIntent request code and an extra. Distinct codes
		// keep FLAG_UPDATE_CURRENT from folding this send into an earlier send's PendingIntent.
		final PendingIntent sentPI = PendingIntent.getBroadcast(context, requestCode, new Intent("SMS_SENT").putExtra("requestCode", requestCode), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// SMS delivered pending intent
		final PendingIntent deliveredPI = PendingIntent.getBroadcast(context, requestCode, new Intent("SMS_DELIVERED").putExtra("requestCode", requestCode), PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Register for SMS send action
		context.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for other sends carry other codes and are ignored. The receiver
				// unregisters on its first match, so it handles only one result.
				if (intent.getIntExtra("requestCode", -1) != requestCode)
					return;
				SelectTellMyFriendsDialog.this.context.unregisterReceiver(this);
				switch (getResultCode()) {
					// -1 is Activity.RESULT_OK, meaning the send succeeded.
					case -1:
						
						// SMS sent activity here is saved to the database
						SnackBarManager.show(listView, R.string.toast_nce_success_sms);
						confirmedSent += phoneNumber;
						
						// Example: two 11-digit numbers make sentNumbers 22 characters long. The
						// first confirmation makes confirmedSent 11 characters and the second 22,
						// so both pass the check and both are stored.
						if(sentNumbers.length() >= confirmedSent.length()) {
							new StringBuilder().append("SMS Saved to  ---  ").append(phoneNumber);
							NCESMSServiceImpl.insertMessage(body, phoneNumber, "content://sms/sent", "");
						}
						
						break;
					case SmsManager.RESULT_ERROR_RADIO_OFF:
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
						
						// A failed SMS is saved to the failed box
						NCESMSServiceImpl.insertMessage(body, phoneNumber, "content://sms/failed", "");
						
						// The popup is attached to the main activity instance because this dialog
						// has already been dismissed when the result arrives.
						PopUpMaterialDialog dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), (byte) 0);
						dialog.setListenerCode(10);
						dialog.setTitle("");
						dialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.msg_halfprice_load_sms_not_allowed));

						dialog.show();
						
						break;
				}
			}
		}, new IntentFilter("SMS_SENT"));
		
		// Register for SMS delivered action
		context.registerReceiver(new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getIntExtra("requestCode", -1) != requestCode)
					return;
				// Delivery reports only remove the receiver. The result code is read but not acted
				// on.
				SelectTellMyFriendsDialog.this.context.unregisterReceiver(this);
				getResultCode();
			}
		}, new IntentFilter("SMS_DELIVERED"));
		
		SmsManager sms = SmsManager.getDefault();
		// Long bodies are split into parts. Every part shares the same sent and delivered
		// PendingIntents, so the receivers act on whichever part's broadcast arrives first.
		ArrayList<String> parts = sms.divideMessage(body);
		ArrayList<PendingIntent> sentPIs = new ArrayList<>();
		ArrayList<PendingIntent> deliveredPIs = new ArrayList<>();
		
		for (int i = 0; i < parts.size(); i++) {
			sentPIs.add(sentPI);
			deliveredPIs.add(deliveredPI);
		}
		
		new StringBuilder().append("sms: ").append(sms).append(", phoneNumber: ").append(phoneNumber).append(", parts: ").append(parts).append(", sentPIs: ").append(sentPIs).append(", deliveredPIs: ").append(deliveredPIs);
		
		sms.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, deliveredPIs);
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter is backed by a cursor, so the item here is that cursor moved to the tapped
		// row.
		Cursor c = (Cursor) parent.getItemAtPosition(position);
		
		final String number = c.getString(
				c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		
		boolean hasAlphaNumeric = false;
		
		// Any letter in the number rejects the row. Digits, spaces, plus signs and punctuation
		// pass.
		if (number.matches(".*[a-zA-Z]+.*"))
			hasAlphaNumeric = true;
		
		if (hasAlphaNumeric) {
			SnackBarManager.show(listView, R.string.nce_sms_invalid_contact_number);
		} else {
			// The check state is kept by position, but the send list is kept by number text. Two
			// rows with the same number each add and remove their own entry.
			boolean check = adapter.checkedItems.get(position, false);
			adapter.checkedItems.put(position, !check);
			
			if (check)
				selectedNumbers.remove(number);
			else
				selectedNumbers.add(number);
			
			// The button label mirrors the list size. For example, picking two rows shows the send
			// label with (2), and clearing both disables the button at (0).
			if (selectedNumbers.size() > 0) {
				sendButton.setEnabled(true);
				sendButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.white));
				sendButton.setText(VoopeeApplication.getAppContext().getString(R.string.send) + " (" + selectedNumbers.size() + ")");
			} else {
				sendButton.setEnabled(false);
				sendButton.setText(VoopeeApplication.getAppContext().getString(R.string.send) + " (" + 0 + ")");
				sendButton.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.disabled));
			}
		}
	}
	
}
