/*
 * Shows one fixed information page picked by the page key stored in Common. onCreate sets the
 * default layout, then compares the key with known labels and fills the title and message from
 * string resources. The "There are issues" key swaps in the issues layout instead. onCreate
 * attaches the click listener only to the "Got it" button, which opens SignUpActivity. Because
 * onPause finishes the activity, the page closes whenever it leaves the foreground.
 */
package ph.privivex.nce.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class SignUpGenericActivity extends NCEBaseActivity implements View.OnClickListener {

	private LinearLayout defaultLayout;
	private LinearLayout issuesLayout;
	private TextView titleText;
	private TextView messageText;
	private CheckBox consentCheckBox;
	private Button btnRetry;
	private Button btnCancel;
	private Button btnGotIt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Unlike the neighbouring signup screens, which clear fullscreen, this page forces it.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_signup_generic);

		issuesLayout = (LinearLayout) findViewById(R.id.layout_issues);
		defaultLayout = (LinearLayout) findViewById(R.id.layout_default);
		titleText = (TextView) findViewById(R.id.TextView_title);
		messageText = (TextView) findViewById(R.id.TextView_message);
		consentCheckBox = (CheckBox) findViewById(R.id.CheckBox_Consent);

		// In this layout the retry and cancel buttons sit under the btn_skip and btn_continue ids.
		btnRetry = (Button)findViewById(R.id.btn_skip);
		btnCancel = (Button)findViewById(R.id.btn_continue);
		btnGotIt = (Button)findViewById(R.id.btn_gotit);

		btnGotIt.setOnClickListener(this);

		Common.getInstance().setCurrentScreen("Generic");

		// Defaults for every page; only the issues branch changes them.
		consentCheckBox.setVisibility(View.GONE);
		issuesLayout.setVisibility(View.GONE);
		defaultLayout.setVisibility(View.VISIBLE);

		// Matching is exact and case-sensitive. Putting the literal first means a null key matches
		// nothing, and an unknown key leaves the layout's own text in place.
		if ("Welcome Learn More".equals(Common.getInstance().getWebViewPage())) {
			titleText.setText(R.string.learn_more_title);
			messageText.setText(R.string.webview_welcome_message);
		} else if ("Number Selection Learn More".equals(Common.getInstance().getWebViewPage())) {
			titleText.setText(R.string.learn_more_title);
			messageText.setText(R.string.webview_numselect_message);
		} else if ("Info Learn More".equals(Common.getInstance().getWebViewPage())) {
			titleText.setText(R.string.learn_more_title);
			messageText.setText(R.string.webview_info_message);
		} else if ("Privacy Policy".equals(Common.getInstance().getWebViewPage())) {
			titleText.setText(StringUtils.getString(R.string.webview_privacy_title));
			messageText.setText(R.string.webview_privacy_message);
		} else if ("About tell my friends".equals(Common.getInstance().getWebViewPage())) {
			titleText.setText(StringUtils.getString(R.string.webview_tellmyfriends_title));
			messageText.setText(R.string.webview_tellmyfriends_message);
		} else if ("There are issues".equals(Common.getInstance().getWebViewPage())) {
			// Appends "!" to the title and shows the issues layout in place of the default one.
			titleText.setText(StringUtils.getString(R.string.webview_isissue_title)+"!");
			messageText.setText(StringUtils.getString(R.string.webview_isissue_msg1));
			issuesLayout.setVisibility(View.VISIBLE);
			defaultLayout.setVisibility(View.GONE);
		} else if ("Blacklisted".equals(Common.getInstance().getWebViewPage())) {	
			titleText.setText(R.string.learn_more_title);
			messageText.setText(R.string.webview_blacklist_message);
		} 
	}

	@Override
	protected void onPause(){
		super.onPause();
		Common.getInstance().setCurrentScreen("Generic");
		// Finishing on pause means returning to the app never lands back on this page.
		this.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View view) {
		// Retry and "Got it" both open SignUpActivity and close this page; cancel only closes it.
		if (view == btnRetry) {

			startActivity(new Intent(SignUpGenericActivity.this, SignUpActivity.class));
			finish();

		} else if (view == btnCancel) {

			finish();

		}  else if (view == btnGotIt) {

			startActivity(new Intent(SignUpGenericActivity.this, SignUpActivity.class));
			finish();

		}
	}

	/**
	 * Left empty, so the back key does nothing.
	 */
	@Override
	public void onBackPressed() {
	}

    @Override
    protected void onStop() {
        super.onStop();
    }
}
