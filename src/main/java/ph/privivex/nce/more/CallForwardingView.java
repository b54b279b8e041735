/*
 * Lets the user choose between call forwarding and diverting calls to a typed number, and keeps
 * the two switches mutually exclusive. Stored state lives in the Common singleton. init derives
 * the divert flag from the stored divert number, refreshView copies Common into the views, and
 * Apply validates the switches and the number before saveCallForwarddivertInfo writes them back
 * and asks the SIP service to apply them. Turning forwarding on first runs
 * checkCallForwardingRule, which picks rule values for the home, roaming or country-exception case
 * and refuses with a dialog when any of them is "3". A CallForwardListener is registered with
 * TelephonyManager in init and removed in onDestroyView.
 */
package ph.privivex.nce.more;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.SwitchCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.callforward.CallForwardListener;
import ph.privivex.nce.callforward.CallForwardUtility;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.CountryExceptionsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class CallForwardingView extends OptimizedFragment
		implements OnClickListener, OnTouchListener {

	/**
	 * Used as the log tag and also passed to showReadMore from onClick.
	 */
	private String TAG = "CallForwardingView";

	View rootView;

	private LinearLayout backLL;

	/**
	 * Also the anchor view for every validation snackbar that onClick shows.
	 */
	public TextView countryCodeTV;
	private TextView userNumberTV, userDivertNumberTV;

	/**
	 * Obtained in init from the activity's telephony service and kept so onDestroyView can
	 * unregister callForwardListener from the same manager.
	 */
	private TelephonyManager telephonyManager;
	private CallForwardListener callForwardListener;


	private Button cancelBtn, applyBtn;

	private GenericDialog dialog;


	/**
	 * Starts with TYPE_NULL input in init, so no keyboard appears until onTouch switches it to
	 * phone input.
	 */
	public EditText divertEdTxt;
	public SwitchCompat callForwardingBtn, callDivertBtn;
	/**
	 * True only for the first init of this instance; a later onCreateView on the same instance
	 * leaves the stored divert flag as it is.
	 */
	private boolean initCallForwarding = true;
	/**
	 * Public and static; saveCallForwarddivertInfo sets it to the forwarding switch state at save
	 * time.
	 */
	public static boolean isCallForwardingNumberError;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates by raw resource ID; init must run after this, because every findViewById there
		// reads rootView.
		rootView = inflater.inflate(2131427584, container, false);
		init();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// LISTEN_NONE detaches the listener so its callbacks stop once the view is gone; each init
		// registers a new one.
		if (telephonyManager != null && callForwardListener != null) {
			telephonyManager.listen(callForwardListener, PhoneStateListener.LISTEN_NONE);
		}
		super.onDestroyView();
	}

	private void init() {
		backLL = rootView.findViewById(R.id.backLL);

		countryCodeTV = rootView.findViewById(R.id.countryCodeTV);
		userNumberTV = rootView.findViewById(R.id.userNumberTV);
		divertEdTxt = rootView.findViewById(R.id.divertEdTxt);
		userDivertNumberTV = rootView.findViewById(R.id.divert_number);
		callForwardingBtn = rootView.findViewById(R.id.call_forwarding_btn);
		callDivertBtn = rootView.findViewById(R.id.call_diverting_btn);

		cancelBtn = rootView.findViewById(R.id.cancel_btn);
		applyBtn = rootView.findViewById(R.id.apply_btn);

		divertEdTxt.setInputType(InputType.TYPE_NULL);
		divertEdTxt.setOnTouchListener(this);

		// add click listener
		backLL.setOnClickListener(this);

		cancelBtn.setOnClickListener(this);
		applyBtn.setOnClickListener(this);
		callForwardingBtn.setOnClickListener(this);
		callDivertBtn.setOnClickListener(this);

		// listen for call forwarding indicator changes
		telephonyManager = (TelephonyManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		callForwardListener = new CallForwardListener();
		// Registered only for the forwarding-indicator event; the same listener object is later
		// handed to CallForwardUtility.setCallForwarding on save.
		telephonyManager.listen(callForwardListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR);

		// A non-empty stored divert number means divert is on, e.g. "12345" gives true; this runs
		// before refreshView so the divert switch shows the derived state.
		if (initCallForwarding) {
			if (!Common.getInstance().getDivertNumber().equals("")) {
				Common.getInstance().setCallDivertEnabled(true);
			} else {
				Common.getInstance().setCallDivertEnabled(false);
			}
		}
		initCallForwarding = false;
		refreshView();

		// request permission to make phone calls
		Log.i(TAG, "init has permission :: " + hasPermission());
		// Asks the activity for CALL_PHONE each time the view is built without it; 123 is the
		// request code the permission result is reported with.
		if (!hasPermission()) {
			ActivityCompat.requestPermissions(HalfPriceAndroidClientActivity.getInstance(), new String[]{Manifest.permission.CALL_PHONE}, 123);
		}

		dialog = new GenericDialog();
	}

	/** Back from the page: the fields show again the stored numbers and switches. */
	public final void reset() {
		refreshView();
	}

	public final void refreshView() {
		// Every value is read from Common, so calling this discards any unsaved edits on the
		// screen; cancel and reset rely on that.
		String mobileCountryCode = Common.getInstance().getMobileCountryCode();
		countryCodeTV.setText("+" + mobileCountryCode);


		// getUserNumber is turned into text with String.valueOf before formatting, and the same
		// formatted text fills both userNumberTV and userDivertNumberTV.
		String userNumber = Constants.formatNumber(String.valueOf(Common.getInstance().getUserNumber()));
		userNumberTV.setText(userNumber);

		divertEdTxt.setText(Common.getInstance().getDivertNumber());

		userDivertNumberTV.setText(userNumber);

		// The switches mirror Common's flags as stored; nothing here forces only one of them on.
		if (Common.getInstance().isCallDivertEnabled()) {
			callDivertBtn.setChecked(true);
		} else {
			callDivertBtn.setChecked(false);
		}

		if (Common.getInstance().isCallForwardingEnabled()) {
			callForwardingBtn.setChecked(true);
		} else {
			callForwardingBtn.setChecked(false);
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Returns false so the touch is not consumed and the EditText handles it normally; from
		// the first touch on, the field accepts phone-number input.
		divertEdTxt.setInputType(InputType.TYPE_CLASS_PHONE);
		return false;
	}

	public final void saveCallForwarddivertInfo() {
		// The forwarding switch state is read once here and reused below as forwarded.
		CallForwardingView.isCallForwardingNumberError = callForwardingBtn.isChecked();

		boolean forwarded = CallForwardingView.isCallForwardingNumberError;
		// Roaming is read from HalfPriceService's static telephonyManager, not from this view's
		// own manager.
		boolean isCurrentyRoaming = HalfPriceService.telephonyManager.isNetworkRoaming();

		String countryCode = Common.getInstance().getCurrentCountryCode();

		// is the user roaming, and with call forwarding exceptions?
		HalfPriceAndroidClientActivity.getInstance();
		boolean isRoamer = CallForwardUtility.hasCountryException(countryCode);
		// When roaming, the choice goes to the country's exception row if the current country has
		// one, otherwise to Common's roaming flag; when not roaming, neither is written.
		if (isCurrentyRoaming) {
			if (!isRoamer) {
				Common.getInstance().setRoamingCallForwarding(forwarded);
			} else {
				// this is a roamer in exception, update the exception
				CountryExceptionsTable.setCallForwarding(countryCode, forwarded);
			}
		}

		// Passes the activity and this view's listener along with the new forwarding state.
		CallForwardUtility.setCallForwarding(HalfPriceAndroidClientActivity.getInstance(), callForwardListener, forwarded);

		Common.getInstance().setCallForwardingEnabled(forwarded);

		// remember whether call divert is on
		if (callDivertBtn.isChecked()) {
			Common.getInstance().setCallDivertEnabled(true);
		} else {
			Common.getInstance().setCallDivertEnabled(false);
		}

		// Stored as typed, without trimming, even when divert is off.
		Common.getInstance().setDivertNumber(divertEdTxt.getText().toString());

		// One message when either switch is on, another when both are off.
		if (callDivertBtn.isChecked() || callForwardingBtn.isChecked()) {
			SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624088));
		} else {
			SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624087));
		}

		// Runs last, after every value above has been stored in Common.
		SipManager.getInstance().getHalfPriceService().applyCallForwarding();
	}

	@Override
	public void onClick(View view) {
		// A SwitchCompat has already toggled by the time its click listener runs, so isChecked
		// below is the new state.
		if (view.getId() == R.id.backLL) {
			HalfPriceAndroidClientActivity.getInstance().moreManager.showReadMore(TAG);
		} else if (view == callForwardingBtn) {
			Log.i(TAG, "callForwardingBtn has permission :: " + hasPermission());
			// Turning forwarding on checks the rules first: with no rule error it forces divert
			// off, and with an error checkCallForwardingRule has already unchecked forwarding.
			// Turning forwarding off also turns divert off.
			if (callForwardingBtn.isChecked()) {
				if (!checkCallForwardingRule()) {
					callForwardingBtn.setChecked(true);
					callDivertBtn.setChecked(false);
				}
			} else {
				callForwardingBtn.setChecked(false);
				callDivertBtn.setChecked(false);
			}
			Log.i(TAG, "callForwardingBtn -> " + callForwardingBtn.isChecked());
		} else if (view == callDivertBtn) {
			// Turning divert on needs a number: blank text is refused with one message, a number
			// matching the pattern turns forwarding off, and anything else turns both switches off
			// with another message. Turning divert off changes nothing else.
			if (callDivertBtn.isChecked()) {
				if ("".equals(divertEdTxt.getText().toString().trim())) {
					SnackBarManager.show(countryCodeTV, StringUtils.getString(2131624339));
					callDivertBtn.setChecked(false);
				} else if (divertEdTxt.getText().toString().matches("^[*+0-9][0-9]+$")) {
					callDivertBtn.setChecked(true);
					callForwardingBtn.setChecked(false);
				} else {
					SnackBarManager.show(countryCodeTV, StringUtils.getString(2131624942));
					callDivertBtn.setChecked(false);
					callForwardingBtn.setChecked(false);
				}
			}
			Log.i(TAG, "callDivertBtn -> " + callDivertBtn.isChecked());
		} else if (view == applyBtn) {
			// Apply needs a valid SIP state, and isForwardingAllowed judges the forwarding switch
			// state.
			boolean hasSip = Utils.isValid(SipManager.getInstance().getHalfPriceService().getSipState());
			HalfPriceAndroidClientActivity.getInstance();
			boolean isGoodForwardRule = CallForwardUtility.isForwardingAllowed(callForwardingBtn.isChecked());
			// With SIP and an allowed rule, the network must be connected before anything is
			// validated or saved; if it is not, the screen stays open.
			if (hasSip && isGoodForwardRule) {
				// check internet connection
				if (!NetworkUtils.isConnected(VoopeeApplication.getContext())) {
					SnackBarManager.show(countryCodeTV, StringUtils.getString(2131625571));
					return;
				}
				// validation of call forwarding/divert
				if (callDivertBtn.isChecked()) {
					if ("".equals(divertEdTxt.getText().toString().trim())) {
						SnackBarManager.show(countryCodeTV, StringUtils.getString(2131624339));
						callDivertBtn.setChecked(false);
					} else if (divertEdTxt.getText().toString().matches("^[*+0-9][0-9]+$")) {
						saveCallForwarddivertInfo();
						HalfPriceAndroidClientActivity.getInstance().onBackPressed();
					} else {
						SnackBarManager.show(countryCodeTV, StringUtils.getString(2131624942));
						callDivertBtn.setChecked(false);
					}
				} else {
					// With divert off, the field may be blank or a valid number, e.g. "   " trims
					// to empty and saves, while "abc" is refused.
					if (divertEdTxt.getText().toString().matches("^[*+0-9][0-9]+$") || "".equals(divertEdTxt.getText().toString().trim())) {
						saveCallForwarddivertInfo();
						HalfPriceAndroidClientActivity.getInstance().onBackPressed();
					} else {
						SnackBarManager.show(countryCodeTV, StringUtils.getString(2131624942));
						callDivertBtn.setChecked(false);
					}
				}
			} else {
				// With SIP but a disallowed rule, the save skips the network and number checks
				// above; without SIP, only a message is shown and nothing is saved.
				if (hasSip) {
					if (!isGoodForwardRule) {
						saveCallForwarddivertInfo();
						HalfPriceAndroidClientActivity.getInstance().onBackPressed();
					}
				} else {
					SnackBarManager.show(countryCodeTV, StringUtils.getString(2131625092));
				}
			}
		} else if (view == cancelBtn) {
			// Restores the view from Common before leaving, so unsaved toggles are thrown away.
			refreshView();
			HalfPriceAndroidClientActivity.getInstance().onBackPressed();
		}

		// close IME
		InputMethodManager imm = (InputMethodManager) HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(divertEdTxt.getWindowToken(), 0);
	}

	/**
	 * Returns true when forwarding must be refused, after unchecking the switch and showing a
	 * dialog; the values compared come from one of three sources chosen by roaming state.
	 */
	private boolean checkCallForwardingRule() {
		boolean hasRuleError;
		String rule;
		String recursive;
		String error;
		String exception = "";
		// Becomes 1 for home, 3 for roaming without an exception and 4 for an exception row; it
		// stays -1 when the exception has no row, and it is handed to the dialog's
		// setListenerCode.
		int flag = -1;

		boolean isCurrentyRoaming = HalfPriceService.telephonyManager.isNetworkRoaming();
		String countryCode = Common.getInstance().getCurrentCountryCode();
		HalfPriceAndroidClientActivity.getInstance();
		boolean isRoamer = CallForwardUtility.hasCountryException(countryCode);

		if (isCurrentyRoaming) {
			if (isRoamer) {
				/* in exception */
				Cursor cursor = CountryExceptionsTable.getByCountryCode(countryCode);
				try {
					if (cursor != null && cursor.getCount() != 0) {
						if (cursor.moveToFirst()) {
							flag = 4;
							// Column 1 becomes the dialog's inputText; columns 11, 12 and 13 are
							// read as ints and turned into strings for the "3" test.
							exception = cursor.getString(1);
							rule = Integer.toString(cursor.getInt(11));
							error = Integer.toString(cursor.getInt(12));
							recursive = Integer.toString(cursor.getInt(13));
						} else {
							rule = "";
							error = "";
							recursive = "";
						}
					} else {
						rule = "";
						error = "";
						recursive = "";
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			} else {
				/* not in exception */
				rule = Common.getInstance().getRoamingForwardRule();
				error = Common.getInstance().getRoamingForwardError();
				recursive = Common.getInstance().getRoamingForwardRecursive();
				flag = 3;
			}
		} else {
			/* not roaming */
			rule = Common.getInstance().getForwardRule();
			error = Common.getInstance().getForwardError();
			recursive = Common.getInstance().getForwardRecursive();
			flag = 1;
		}

		// a "3" in any rule turns forwarding off and shows why
		hasRuleError = rule.equals("3") || error.equals("3") || recursive.equals("3");
		// For example, rule "1", error "3" and recursive "0" count as an error, while a missing
		// exception row gives three empty values and passes.
		if (hasRuleError) {

			callForwardingBtn.setChecked(false);

			String message = StringUtils.getString(2131625548);

			// Create a new dialog
			PopUpMaterialDialog testDialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance());
			// Carries the value from column 1 of the exception row when there is one.
			testDialog.inputText = exception;

			PopUpMaterialDialog generalDialog = testDialog.setListenerCode(flag);
			generalDialog.positiveText = StringUtils.getString(2131624907).toUpperCase();
			generalDialog.setTitle("").setMessage(message).show();
		}
		return hasRuleError;
	}

	/**
	 * True for a leading *, + or digit followed by at least one more digit, so at least two
	 * characters, e.g. "*21" is true and "*#21" is false; a null argument throws
	 * NullPointerException.
	 */
	public static boolean isNumberOrUssdCode(String meaId) {
		String USSDRegEx = "^[*+0-9][0-9]+$";
		return meaId.matches(USSDRegEx);
	}

	/**
	 * Checks CALL_PHONE against the application context; used for logging and to decide whether
	 * init requests it.
	 */
	private static boolean hasPermission() {
		return PermissionUtils.hasPermission(VoopeeApplication.getContext(), Manifest.permission.CALL_PHONE);
	}


}
