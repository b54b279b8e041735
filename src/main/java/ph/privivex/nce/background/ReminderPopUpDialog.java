/*
 * Dialog-style activity that shows a title and message taken from extras, with dismiss and confirm
 * buttons. On confirm, the "prefName" extra decides the action. Each of the two first-time keys
 * dismisses any dialog open on the main activity and sets the reminder states in Common; the
 * message key also marks first-time as done. Any other key runs Common.handleReminder and moves
 * the main activity to a page that depends on its currentPage. Every button press and the back key
 * finish the dialog, and every destroy flags SMSDetailsView for refresh.
 */
package ph.privivex.nce.background;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * This class is to show popup message
 */
public class ReminderPopUpDialog extends NCEBaseActivity implements
		View.OnClickListener {
	private String   message;
	private TextView messageView;
	private Button   dismissButton;
	private String   title;
	private TextView titleView;
	private Button   confirmButton;
	private String   prefName;
	/**
	 * Reset to false on each create and set to true only after the generic reminder path has run.
	 */
	private boolean handled = false;

	@Override
	@TargetApi(14)
	protected void onCreate(final Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		ThemeUtils.applyTheme(this);

		setContentView(2131427391);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Dims the content behind the dialog to 30 percent.
		getWindow().setDimAmount(0.30f);
		int width = Utils.dpToPx(268);
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

		handled = false;
		final Intent extraIntent = this.getIntent();
		final Bundle bundle = extraIntent.getExtras();
		// Without extras, title, message and prefName all stay null.
		if (bundle != null) {
			title = bundle.getString("title");
			message = bundle.getString("message");
			prefName = bundle.getString("prefName");
		}

		messageView = ((TextView) this
				.findViewById(2131298256));
		titleView = ((TextView) this
				.findViewById(2131298290));

		dismissButton = (Button) this
				.findViewById(2131296559);
		confirmButton = (Button) this
				.findViewById(2131296589);

		new StringBuilder("titleTag :: ").append(prefName);

		// The title view is made visible only for a title that is non-empty and not the literal
		// "null". Otherwise it keeps its layout visibility, although its text is still set below.
		if (title != null && !title.equals("")
				&& !title.equals("null")) {
			titleView.setVisibility(View.VISIBLE);
		}

		titleView.setText(title);

		messageView.setText(message);
		dismissButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);


	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Dismiss does nothing beyond the finish that follows the switch.
		case 2131296559:
			break;
		// prefName must be non-null here, because equals is called on it.
		case 2131296589:
			// for firstcallbit
			if(prefName.equals("IS_FIRST_TIME_CALL")) {
				clearPendingState();
			} else if(prefName.equals("IS_FIRST_TIME_MSG")){
				// for fistsmsbit
				clearPendingState();

				// Only the message first-time key marks completion on the main activity; the call
				// key only clears the pending state.
				HalfPriceAndroidClientActivity.markFirstTimeDone(prefName);
			}
			else {
				Common.getInstance();
				Common.handleReminder(HalfPriceAndroidClientActivity.getInstance());

				final HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity
						.getInstance();
				new StringBuilder("state ==== ").append(activity.currentPage);
				// On page 3 with a messages manager present, the selection is reset, the messages
				// page is shown and the manager's state is set to 1. Page 2 switches to page 1 and
				// the dial pad. Any other page is left as it is, and the tabs are refreshed in
				// every case.
				switch (activity.currentPage) {
				case 3:
					if (activity.messagesManager != null) {

						MessagesThreadView.resetSelection();
						activity.showMessagesPage();
						activity.messagesManager.state = 1;
					}
					break;
				case 2:
					activity.currentPage = 1;
					activity.showDialPadPage();
					break;
				}
				activity.refreshTabs();

				handled = true;
			}
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back closes the dialog without running any confirm logic.
		finish();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Set on every destroy, whichever button closed the dialog.
		SMSDetailsView.needsRefresh = true;
	}

	/**
	 * When the main activity reports a dialog showing, that dialog is dismissed and the calling
	 * thread then sleeps 250 ms before the state changes. Since this is called from onClick, the
	 * UI thread blocks for that time. The call reminder state is then set to 4 and the message
	 * reminder state to 5.
	 */
	private static void clearPendingState() {
		if (HalfPriceAndroidClientActivity.getInstance().isDialogShowing) {

			HalfPriceAndroidClientActivity.getInstance().dismissDialog();
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// An interrupted sleep only prints the stack trace; the reminder states are still
				// set afterwards.
				e.printStackTrace();
			}
		}
		Common.getInstance().setCallReminderState(4);
		Common.getInstance().setMessageReminderState(5);
	}
}
