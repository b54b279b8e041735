/*
 * A dialog-styled activity that reads a travelling state and a country name from its launching
 * intent and shows the title and description for switching to the abroad scheme or the home
 * scheme. On confirm it relaunches the main client activity with the same state; on cancel it only
 * closes. onCreate turns the state enum into an int, and onClick turns that int back into the
 * enum, so onClick relies on onCreate having set travellingState.
 */
package ph.privivex.nce.background;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.utils.ThemeUtils;

public class WhenTravellingDialog extends NCEBaseActivity implements
		View.OnClickListener {

	/**
	 * homeState and abroadState are compile-time constants, which is what lets them be case labels
	 * in the int switches in onCreate and onClick.
	 */
	private final int homeState = 0;
	private final int abroadState = 1;
	
	/**
	 * Stays homeState when the intent carries no extras.
	 */
	private int travellingState = 0;
	private String countryName;
	
	private TextView titleView;
	private TextView countryNameView;
	private TextView descriptionView;
	
	private Button cancelButton;
	private Button confirmButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before setContentView, because window features cannot be requested once
		// content has been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		ThemeUtils.applyTheme(this);
		setContentView(R.layout.activity_when_travelling_dialog);

		// A fixed width of 268 dp, converted to pixels, with a wrapped height makes the activity
		// size itself like a dialog.
		int newWidth = Utils.dpToPx(268);
		getWindow().setLayout(newWidth, WindowManager.LayoutParams.WRAP_CONTENT);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		//set fields
		Intent intent = getIntent();
		
		if (intent.getExtras() != null) {
			Constants.TRAVELLING_STATES state = (Constants.TRAVELLING_STATES) intent.getExtras().get("when travelling state");
			
			System.out.println("When Travelling: " + state);
			
			// Any value other than ABROAD, HOME included, reaches the shared default and maps to
			// homeState.
			switch (state) {
			case ABROAD:
				travellingState = this.abroadState;
				break;
			case HOME:
			default:
				travellingState = this.homeState;
				break;
			}
		}
		
		countryName = intent.getExtras().getString("when travelling country name");

		//setup views
		titleView = (TextView) findViewById(R.id.text_title);
		countryNameView = (TextView) findViewById(R.id.text_country_name);
		descriptionView = (TextView) findViewById(R.id.my_message);
		
		// The layout's primaryButton acts as cancel and secondaryButton as confirm.
		cancelButton = (Button) this.findViewById(R.id.primaryButton);
		confirmButton = (Button) this.findViewById(R.id.secondaryButton);

		// The listeners are set before the text views are checked, so both buttons still work when
		// a text view is missing and the early return leaves the texts unset.
		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		//make sure that all fields are found
		if (titleView == null || countryNameView == null || descriptionView == null)
			return;
		//set the selected country to that
		countryNameView.setText(countryName);
		//set fields depending on state
		switch (travellingState) {
		case abroadState:
			titleView.setText(R.string.when_travelling_title_switch_to_abroad_scheme);
			descriptionView.setText(R.string.when_travelling_description_switch_to_abroad_scheme);
			break;
		case homeState:
			titleView.setText(R.string.when_travelling_title_switch_to_home_scheme);
			descriptionView.setText(R.string.when_travelling_description_switch_to_home_scheme);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		if (v == cancelButton) {
			finish();
		} else if (v == confirmButton) {

			// NEW_TASK is added so the main activity can be started from this dialog's context;
			// the int state goes back as the enum under the same "when travelling state" key that
			// onCreate read.
			Intent intent = new Intent(WhenTravellingDialog.this, HalfPriceAndroidClientActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			switch (travellingState) {
			case abroadState:
				intent.putExtra("when travelling state", Constants.TRAVELLING_STATES.ABROAD);
				break;
			case homeState:
				intent.putExtra("when travelling state", Constants.TRAVELLING_STATES.HOME);
				break;
			}

			startActivity(intent);
			// Finishing after startActivity removes the dialog, so going back does not return to
			// it.
			finish();
		}

	}
}
