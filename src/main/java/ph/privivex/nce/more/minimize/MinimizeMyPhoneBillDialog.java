/*
 * Shows a small confirmation dialog with OK and Cancel, sized and dimmed in onCreate. mode picks
 * the message text and whether OK sends anything: mode 0 shows the SMS text and OK only closes the
 * dialog. Any other mode shows the call text, and OK starts a thread that may notify
 * NCEMessageServiceImpl and then sends through the activity's SMSDetailsView. Every button click
 * ends by dismissing the dialog.
 */
package ph.privivex.nce.more.minimize;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.SmsObserver;

public class MinimizeMyPhoneBillDialog extends OptimizedDialog implements
		View.OnClickListener {

	private static final String TAG = MinimizeMyPhoneBillDialog.class
			.getSimpleName();
	private final HalfPriceAndroidClientActivity activity;
	private TextView messageView;
	private CharSequence messageText;
	private Button confirmButton;
	private Button cancelButton;
	private String recipient;
	private int mode;
	private String messageId;

	public MinimizeMyPhoneBillDialog(Context context, String recipient,
			CharSequence messageBody, String id) {
		super(context, R.style.MessageAlertDialog);
		// The context must be a HalfPriceAndroidClientActivity, or this cast throws
		// ClassCastException.
		this.activity = (HalfPriceAndroidClientActivity) context;
		this.recipient = recipient;
		this.messageText = messageBody;
		mode = 0;
		messageId = id;
	}

	@Override
	@TargetApi(14)
	protected void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_minimize_phone_bill);
		// The 268 dp width is converted to pixels because setLayout takes pixels.
		int width = Utils.dpToPx(268);
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getWindow().setDimAmount(0.3F);
		confirmButton = (Button) findViewById(R.id.button_ok);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		messageView = (TextView) findViewById(R.id.textViewMessage);
		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		messageView.setText(R.string.minimize_message_sms_body);
		confirmButton.setText(R.string.ok);
		cancelButton.setText(R.string.Cancel);
		// Overrides the text set just above according to mode.
		if (mode == 0) {
			messageView.setText(R.string.minimize_message_sms_body);
		} else {
			messageView.setText(R.string.minimize_message_call_body);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.button_ok:
			if (mode != 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// An empty messageId skips the service call, but the SMS send below still
						// runs.
						if (!messageId.equals("")) {
							NCEMessageServiceImpl.getInstance().sendMessage(messageId,
									"", recipient);
						}

						SMSDetailsView smsDetailsView = HalfPriceAndroidClientActivity
								.getInstance().messagesManager.smsDetailsView;
						// Mode 1 passes false as the third argument and every other non-zero mode
						// passes true; all other arguments are the same.
						if (mode == 1) {
							smsDetailsView.sendMessageWithDefaults(
									smsDetailsView.composeText, recipient, false, null, "0",
									null, "", true, smsDetailsView.pendingCaption);
						} else {
							smsDetailsView.sendMessageWithDefaults(
									smsDetailsView.composeText, recipient, true, null, "0",
									null, "", true, smsDetailsView.pendingCaption);
						}
						// The flag is set after the send call returns, on the worker thread.
						SmsObserver.needsReload = true;
					}
				}, "SendSmsMessageThread").start();
			}
			break;

		case R.id.button_cancel:
		default:
			break;

		}
		// Runs for every button, including OK in mode 0 where nothing is sent.
		dismiss();
	}

}
