/*
 * Dialog-style activity that shows a fixed message with a single visible OK button. Whenever it
 * receives a non-empty "ADDRESS" extra, on creation or through onNewIntent, it passes that address
 * to SmsMmsUtils. Addresses containing ';' go to handleOfflineGroupAddress along with "GROUP_ID";
 * all others go to handleOfflineAddress. Any button click closes it.
 */
package ph.privivex.nce.background;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class OfflineNotificationDialog extends NCEBaseActivity implements
		View.OnClickListener {
	/**
	 * address and groupId are overwritten from each intent received, so they always reflect the
	 * latest launch.
	 */
	private String address;
	private CheckBox checkBox;
	private String groupId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// requestWindowFeature only takes effect before content is set, so it runs ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (getIntent() != null) {
			address = getIntent().getStringExtra(
					"ADDRESS");
			groupId = getIntent().getStringExtra(
					"GROUP_ID");
		}
		ThemeUtils.applyTheme(this);
		setContentView(2131427484);
		TextView offlineMessage = (TextView) this
				.findViewById(2131297002);
		checkBox = (CheckBox) this
				.findViewById(2131296675);

		Button ok = (Button) findViewById(2131296591);
		Button cancel = (Button) this
				.findViewById(2131296523);
		// The checkbox and the cancel button are hidden, leaving only OK. The cancel listener is
		// still attached.
		checkBox.setVisibility(View.GONE);
		offlineMessage.setText(2131624139);
		cancel.setVisibility(View.GONE);

		cancel.setOnClickListener(this);
		ok.setOnClickListener(this);

		// The condition reduces to "non-null and not empty". For example, "" is skipped, "123;456"
		// takes the group path and "123" takes the single path.
		if (address != null
				&& (address == null || !address.equals(""))) {

			// Group addresses contain ';'
			if (address != null && address.contains(";")) {
				SmsMmsUtils.handleOfflineGroupAddress(groupId, address);
			} else {
				SmsMmsUtils.handleOfflineAddress(address);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The width is fixed at 268 dp converted to pixels, and the height wraps the content.
		// Setting this in onStart reapplies it each time the activity becomes visible.
		int width = Utils.dpToPx(268);
		getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes getIntent return the new intent; without it, the extras below would be
		// read from the original launch intent.
		setIntent(intent);
		if (getIntent() != null) {
			address = getIntent().getStringExtra(
					"ADDRESS");
			groupId = getIntent().getStringExtra(
					"GROUP_ID");

			if (address != null
					&& (address == null || !address.equals(""))) {
				// Group addresses contain ';'
				if (address != null && address.contains(";")) {
					SmsMmsUtils.handleOfflineGroupAddress(groupId, address);
				} else {
					SmsMmsUtils.handleOfflineAddress(address);
				}
			}
		}
	}

	@Override
	public void onClick(final View v) {
		// Whatever view was clicked, control reaches finish, so every click dismisses the dialog.
		switch (v.getId()) {
		case 2131296523:
			address.equals("");
			break;
		default:
			break;
		}
		finish();
	}

	@Override
	public void finish() {
		super.finish();
	}
}
