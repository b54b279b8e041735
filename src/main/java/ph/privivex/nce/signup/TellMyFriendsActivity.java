/*
 * Runs the signup step after the ringtone screen, from which the user can go back to it, share
 * through a dialog, open a learn-more page, or continue to SignUpActivity. Each navigation first
 * records an app view number in Common, and the target screens check that number in onResume.
 * Continuing also finishes the RingtoneActivity instance registered in its static field. Each
 * pause commits status 0 through Common.
 */
package ph.privivex.nce.signup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.signup.dialog.SelectTellMyFriendsDialog;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

public class TellMyFriendsActivity extends NCEBaseActivity implements View.OnClickListener {

	private LinearLayout layoutBackToRingtone, layoutShare, layoutLearnMore, layoutContinue;
	private Button btnBackToRingtone, btnShare, btnLearnMore, btnContinue;
	private boolean hasShared = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		// Both branches clear fullscreen; from JELLY_BEAN the status bar is also made visible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
		setContentView(R.layout.activity_tellmyfriends);

		// The back-to-ringtone button reuses the btn_skip id in this layout.
		btnBackToRingtone	= (Button)findViewById(R.id.btn_skip);
		btnContinue			= (Button)findViewById(R.id.btn_continue);
		btnLearnMore		= (Button)findViewById(R.id.btn_learnMore);
		btnShare			= (Button)findViewById(R.id.btn_share);

		layoutBackToRingtone= (LinearLayout)findViewById(R.id.layout_skip);
		layoutContinue		= (LinearLayout)findViewById(R.id.layout_continue);
		layoutShare			= (LinearLayout)findViewById(R.id.layout_share);
		layoutLearnMore		= (LinearLayout)findViewById(R.id.layout_learnMore);

		btnBackToRingtone.setOnClickListener(this);
		btnContinue.setOnClickListener(this);
		btnLearnMore.setOnClickListener(this);
		btnShare.setOnClickListener(this);

		layoutBackToRingtone.setOnClickListener(this);
		layoutContinue.setOnClickListener(this);
		layoutLearnMore.setOnClickListener(this);
		layoutShare.setOnClickListener(this);

		Common.getInstance().setCurrentScreen("Voopee");
	}

	@Override
	protected void onPause() {
		super.onPause();
		Common.getInstance().setStatus(0);
		Common.getInstance().commitChanges();
		Common.getInstance().setCurrentScreen("Voopee");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Any app view other than 7 calls Constants.isDisabled().
		if (Common.getInstance().getAppView() != 7) {
			Constants.isDisabled();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		HalfPriceService.contactsChanged = false;
	}

	@Override
	public void onClick(View view) {
		if (view == btnBackToRingtone || view == layoutBackToRingtone) {

			// Setting 6 matches the check in RingtoneActivity.onResume, so returning there does
			// not call isDisabled().
			Common.getInstance().setAppView(6);
			Intent intent = new Intent(TellMyFriendsActivity.this, RingtoneActivity.class);
			startActivity(intent);
			finish();

		} else if (view == btnContinue || view == layoutContinue) {

			// A non-zero flag means a RingtoneActivity is registered and not yet destroyed; it is
			// finished here, and CLEAR_TOP removes the activities above an existing
			// SignUpActivity.
			if (RingtoneActivity.isCreated !=0) {
				RingtoneActivity.activeInstance.finish();
			}
			Common.getInstance().setAppView(8);
			Intent i = new Intent(TellMyFriendsActivity.this, SignUpActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();

		} else if (view == btnLearnMore || view == layoutLearnMore)  {

			// The page key must be stored before the generic page's onCreate reads it. Because
			// this screen finishes, "Got it" there leads to SignUpActivity rather than back here.
			Intent intent = new Intent(TellMyFriendsActivity.this, SignUpGenericActivity.class);
			Common.getInstance().setWebViewPage("About tell my friends");
			startActivity(intent);
			finish();

		} else if (view == btnShare || view == layoutShare) {

			// A new share dialog is built on every tap.
			new SelectTellMyFriendsDialog(TellMyFriendsActivity.this).show();

		}
	}

	/**
	 * Left empty, so the back key does nothing on this screen.
	 */
	@Override
	public void onBackPressed() {
	}

}
