/*
 * Collects the user's mobile number during sign-up, checks it against the SIM's region with
 * libphonenumber, and requests a verification code from the server. setupView derives the country
 * prefix and header from the SIM, and keeps the activity's Next button in step with the number's
 * validity as the text changes. updateProfile asks the user to confirm the number; the OK listener
 * shows a progress dialog, starts a timeout timer, and posts the request on a background AsyncTask
 * whose result reaches CodeResponseCallback on the UI thread. The timer and the callback share
 * progressDialog and countDownTimer on the fragment, and every outcome of the response handling
 * stops both through cancelTimerAndDialog.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class EnterNumberFragment extends OptimizedFragment {

	/**
	 * Single shared instance returned by getInstance; onDestroy resets it to null so the next
	 * getInstance call builds a fresh fragment.
	 */
	private static EnterNumberFragment instance;
	/**
	 * One reusable DEL key-down event; dispatching it to the number field deletes the character
	 * before the cursor, as a hardware backspace would.
	 */
	private static final KeyEvent backSpaceEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

	public static EnterNumberFragment getInstance() {
		if (instance == null) {
			instance = new EnterNumberFragment();
		}
		return instance;
	}

	private TelephonyManager telephonyManager;
	/**
	 * Upper-case region code from the SIM, used both for the displayed prefix and as the region
	 * when parsing the typed number; it stays null when the permission check in setupView fails.
	 */
	private String countryIso;

	@BindView(R.id.tv_phone_number_header)
	TextView tvPhoneNumberHeader;
	@BindView(R.id.tvNumberPrefix)
	TextView tvNumberPrefix;
	@BindView(R.id.et_mobile_phone_number)
	EditText etPhoneNumber;
	@BindView(R.id.img_back_space)
	AppCompatImageView imgBackSpace;

	View rootView;
	AlertDialog.Builder dialogBuilder;
	HalfPriceService halfPriceService = null;

	ProgressDialog progressDialog;
	CountDownTimer countDownTimer;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView        = inflater.inflate(R.layout.fragment_enter_number, container, false);
		ButterKnife.bind(this, rootView);

		setupView();

		return rootView;
	}

	public final void setupView() {

		// Region lookup only runs when the permission check passes; otherwise countryIso stays
		// unset and validation falls back to the device locale.
		if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.CONTACTS_PERMISSIONS_PLACEHOLDER)) {
			telephonyManager = (TelephonyManager)VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tvNumberPrefix != null) {
				countryIso = telephonyManager.getSimCountryIso().toUpperCase();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					// On API 22 and up, the subscription in the first SIM slot overrides the
					// TelephonyManager value, but only when its country is non-empty.
					SubscriptionInfo subscriptionInfo = SubscriptionManager.from(getContext()).getActiveSubscriptionInfoForSimSlotIndex(0);
					if (subscriptionInfo != null && !TextUtils.isEmpty(subscriptionInfo.getCountryIso())) {
						countryIso = subscriptionInfo.getCountryIso().toUpperCase();
					}
				}
				if (!TextUtils.isEmpty(countryIso)) {
					// For example, countryIso "PH" gives country code 63, so the prefix reads
					// "+63" and the header shows the locale's display name for that region.
					tvNumberPrefix.setText(String.format("+%d", PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso)));
					Locale locale = new Locale("", countryIso);

					tvPhoneNumberHeader.setText(locale.getDisplayCountry());
				}
			}
		}
		
		if (etPhoneNumber != null) {
			// enable the next button only for a valid number
			if (isValidPhoneNumber()) {
				SignUpActivity.getInstance().enableNextButton();
			} else {
				SignUpActivity.getInstance().disableNextButton();
			}

			// Revalidates on every keystroke; each call parses the whole field again.
			etPhoneNumber.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// enable the next button only for a valid number
					if (isValidPhoneNumber()) {
						SignUpActivity.getInstance().enableNextButton();
					} else {
						SignUpActivity.getInstance().disableNextButton();
					}
				}
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}
	
	/**
	 * Next on this screen: a number the region does not accept is refused (Next stays off);
	 * otherwise the full number is shown for confirmation before the code is requested.
	 */
	public final void updateProfile() {
		// Also covers a call made before the views are bound.
		if (etPhoneNumber == null || !isValidPhoneNumber()) {
			SignUpActivity.getInstance().disableNextButton();
			return;
		}
		// The dialog is not cancelable, so back or an outside touch does nothing; the user must
		// pick OK (request the code) or Cancel (edit the number).
		dialogBuilder = new AlertDialog.Builder(SignUpActivity.getInstance());
		dialogBuilder.setMessage(tvNumberPrefix.getText().toString() + " " + etPhoneNumber.getText().toString())
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new ConfirmNumberClickListener(this))
				.setNegativeButton(R.string.cancel, new EditNumberClickListener(this))
				.show();
	}

	/**
	 * Returns true only when the field is non-empty, matches Android's phone pattern and is
	 * accepted by libphonenumber as valid for the region; a parse error counts as invalid.
	 */
	private boolean isValidPhoneNumber() {
		boolean isValid = false;

		if ( ! TextUtils.isEmpty(etPhoneNumber.getText().toString()) && Patterns.PHONE.matcher(etPhoneNumber.getText()).matches()) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			String phoneNumberProto = etPhoneNumber.getText().toString();
			try {
				String regionCode;
				// Without a SIM region the device locale's country is used; for example, an en_US
				// device parses against US.
				if (TextUtils.isEmpty(countryIso)) {
					regionCode = Locale.getDefault().getCountry().toUpperCase();
				} else {
					regionCode = countryIso;
				}
				Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumberProto, regionCode);
				number.getCountryCode();
				// The number is parsed twice: the national part of the first parse is parsed again
				// in the same region, so a typed country code or trunk prefix is dropped before
				// isValidNumber runs. For example, in PH both "09171234567" and "+639171234567"
				// yield national number 9171234567, which is then checked.
				Phonenumber.PhoneNumber phoneNumberProtof = phoneUtil.parse(String.valueOf(number.getNationalNumber()), regionCode);
				isValid = phoneUtil.isValidNumber(phoneNumberProtof);

				new StringBuilder("getNationalNumber:: ").append(phoneNumberProtof.getNationalNumber());
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}

		return isValid;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Prefers the activity's service and falls back to the one held by SipManager; it stays
		// null if neither exists. The confirm listener repeats this lookup if the field is still
		// null.
		if (halfPriceService == null) {
			halfPriceService =
					SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService :
					SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the timeout and hides the spinner so neither outlives the fragment, then clears
		// the shared instance.
		cancelTimerAndDialog();
		instance = null;
	}

	/**
	 * Cancels and clears the timer and dismisses the spinner if there is one; the progressDialog
	 * field itself is left set.
	 */
	final void cancelTimerAndDialog() {
		if (countDownTimer != null)
			countDownTimer.cancel();
		countDownTimer = null;
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Runs the code request off the UI thread and hands the JSON result to the callback on the UI
	 * thread. Execute it with two strings: the formatted MSISDN first, then the user agent.
	 */
	class HttpPostGetCodeAsyncTask extends AsyncTask {
		GetVerificationCodeInterface  callback;

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast only works because the caller passes a String[] as the varargs array, as
			// the confirm listener does.
			String[] values = (String[]) params;
			return fetchVerificationCode(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(Object o) {
			JSONObject result = (JSONObject) o;
			super.onPostExecute(result);
			// Every result is forwarded, including the empty object left when the request fails;
			// the callback decides how to report it.
			if ( callback != null) {
				callback.onCodeResponse(result);
			}
		}

		public HttpPostGetCodeAsyncTask(GetVerificationCodeInterface callback) {
			this.callback = callback;
		}

		/**
		 * Builds a request naming the GetVerificationCode function, with a FICS block carrying the
		 * MSISDN, the user agent, a combined BODY1 string and the cookie, and posts it. Any
		 * exception leaves the empty object created first, which the callback treats as a reply
		 * without x-function.
		 */
		private JSONObject fetchVerificationCode(String msisdn, String useragent) {

			JSONObject result = new JSONObject();

			try {
				JSONObject requestObj = new JSONObject();
				try {
					requestObj.put("x-function",         "GetVerificationCode");

					JSONObject ficsObj = new JSONObject();
					ficsObj.put("MSISDN",                msisdn);
					ficsObj.put("USER_AGENT",            useragent);
					// For example, agent "A" and msisdn "M" give BODY1 "AppVersion=A;MSISDN=M".
					ficsObj.put("BODY1",                 "AppVersion=" + useragent + ";MSISDN=" + msisdn);
					ficsObj.put("COOKIE",                SettingsProvider.COOKIE_VALUE);
					requestObj.put("FICS",               ficsObj);

					requestObj.toString(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The post is still sent if building the JSON failed part-way, carrying whatever
				// fields were already set.
				result = HttpClient.postJson(requestObj);

			} catch (Exception e) {
			}

			return result;
		}

	}

	/**
	 * Receives the server's JSON reply on the UI thread, after the request has finished.
	 */
	public interface GetVerificationCodeInterface {
		void onCodeResponse(JSONObject response);
	}

	@OnClick({R.id.img_back_space})
	public void deleteInput() {
		etPhoneNumber.dispatchKeyEvent(backSpaceEvent);
	}

	/**
	 * Get verification code button
	 */
	static class ConfirmNumberClickListener implements DialogInterface.OnClickListener {
		final EnterNumberFragment enterNumberFragment;

		ConfirmNumberClickListener(EnterNumberFragment enterNumberFragment) {
			this.enterNumberFragment = enterNumberFragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			EnterNumberFragment instance = this.enterNumberFragment;

			Bundle params = new Bundle();

			SignUpActivity.getInstance().analytics.logEvent("get_verification_code_init", params);

			// Without a network no timer or request is started; only the [Ref: 044] dialog is
			// shown.
			if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
				if (instance.halfPriceService == null) {
					instance.halfPriceService =
							SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService
									: SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
				}

				// Dismisses any earlier spinner before showing a new non-cancelable one, so
				// repeated confirmations do not stack dialogs.
				if (instance.progressDialog != null)
					instance.progressDialog.dismiss();

				instance.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.hold_on_loading), true, false);

				// Replaces any running timeout so that only one timer can reach onFinish for this
				// request.
				if (instance.countDownTimer != null) {
					instance.countDownTimer.cancel();
					instance.countDownTimer = null;
				}
				// If no reply has arrived within HTTP_SIGNUP_WS_TIMEOUT milliseconds, the timer
				// shows the [Ref: 043] error; a reply that arrives first cancels it.
				instance.countDownTimer = new CodeRequestTimeoutTimer(instance, SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT);
				instance.countDownTimer.start();

				// The prefix text, such as "+63", and the typed digits are joined, then formatted
				// by StringUtils.formatMobileNumber.
				String formatMobile = StringUtils.formatMobileNumber(instance.tvNumberPrefix.getText().toString() + instance.etPhoneNumber.getText().toString());

				// The caller name, "_Android_", the SDK level and manufacturer-model, for example
				// "Name_Android_28_Maker-Model".
				String USER_AGENT       =
						HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + Build.MANUFACTURER + "-" + Build.MODEL;

				// Runs on the thread pool executor, so it does not wait behind other AsyncTasks on
				// the serial executor.
				instance.new HttpPostGetCodeAsyncTask(new CodeResponseCallback(instance))
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{formatMobile, USER_AGENT});
			} else {
				// no network connection
				SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_044", params);

				GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
						.setDialogType(11);
				dialog.title                    = StringUtils.getString(R.string.dialog_network_required_header);
				dialog.positiveText             = StringUtils.getString(R.string.ok);
				dialog.negativeText             = "";
				dialog
						.setIcon(R.drawable.ic_dialog_network)
						.setMessage(StringUtils.getString(R.string.www_connection_error) + " [Ref: 044]")
						.show();
			}
		}
	}

	/**
	 * Returns focus to the phone number field.
	 */
	static class EditNumberClickListener implements DialogInterface.OnClickListener {
		final EnterNumberFragment enterNumberFragment;

		EditNumberClickListener(EnterNumberFragment enterNumberFragment) {
			this.enterNumberFragment = enterNumberFragment;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {
			EnterNumberFragment enterNumberFragment = this.enterNumberFragment;
			// Returns the user to the field with the keyboard shown; the typed number is left
			// unchanged.
			dialogInterface.dismiss();
			enterNumberFragment.etPhoneNumber.requestFocus();

			Common.getInstance();
			Common.showKeyboard(enterNumberFragment.getActivity());
		}
	}

	/**
	 * Ticks once a second for the timeout length; onTick shows the spinner again if it has gone
	 * while the request is pending, and onFinish reports the timeout.
	 */
	static class CodeRequestTimeoutTimer extends CountDownTimer {
		final EnterNumberFragment enterNumberFragment;

		CodeRequestTimeoutTimer(EnterNumberFragment enterNumberFragment, long millisInFuture) {
			super(millisInFuture, 1000L);
			this.enterNumberFragment = enterNumberFragment;
		}

		// Callback fired on regular interval
		@Override
		public final void onTick(long millisUntilFinished) {
			new StringBuilder("onTick   --->  ")
					.append(millisUntilFinished / 1000L);

			// Shows the spinner again when the field is null, or when the activity is not
			// finishing and the current dialog is hidden.
			if (enterNumberFragment.progressDialog == null
					|| (!SignUpActivity.getInstance().isFinishing() && !enterNumberFragment.progressDialog.isShowing()) && !SignUpActivity.getInstance().isFinishing()) {
				// Created cancelable, then setCancelable(false) turns that off.
				enterNumberFragment.progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.hold_on_loading), true);
				enterNumberFragment.progressDialog.setCancelable(false);
				enterNumberFragment.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						System.out.println("onCancel");
					}
				});
			}
		}

		// Callback fired when the time is up
		@Override
		public final void onFinish() {
			new StringBuilder("Showing options... ")
					.append(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT)
					.append("seconds timer has expired.");

			// On timeout the spinner is dismissed, but the background request keeps running, so a
			// late reply can still reach CodeResponseCallback.
			if (enterNumberFragment.progressDialog != null)
				enterNumberFragment.progressDialog.dismiss();

			Bundle params = new Bundle();
			SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_043", params);

			GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
					.setDialogType(35);
			dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
			dialog.positiveText         = StringUtils.getString(R.string.ok);
			dialog.negativeText         = "";
			dialog
					.setIcon(R.drawable.ic_dialog_network)
					.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 043]")
					.show();
		}
	}

	/**
	 * Turns the server reply into one outcome: an error dialog for a malformed reply, a notice for
	 * either of two rejection texts in FICS.BODY1, or success, which stores the MSISDN and moves
	 * to the next sign-up screen.
	 */
	static class CodeResponseCallback implements EnterNumberFragment.GetVerificationCodeInterface {
		final EnterNumberFragment enterNumberFragment;

		CodeResponseCallback(EnterNumberFragment enterNumberFragment) {
			this.enterNumberFragment = enterNumberFragment;
		}

		@Override
		public final void onCodeResponse(JSONObject response) {
			try {
				// A null reply, or one without x-function, gives [Ref: 048]. When x-function is
				// present but FICS is absent or not an object, getJSONObject throws and the catch
				// shows [Ref: 049] instead.
				if (response == null || ! response.has("x-function") || response.getJSONObject("FICS") == null) {
					// PROBLEM WITH FICS

					enterNumberFragment.cancelTimerAndDialog();

					new Bundle();
					SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_048", null);

					GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
							.setDialogType(35);
					dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
					dialog.positiveText         = StringUtils.getString(R.string.ok);
					dialog.negativeText         = "";
					dialog
							.setIcon(R.drawable.ic_dialog_network)
							.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 048]")
							.show();
				} else {
					new StringBuilder("result: ").append(response.toString(2));
					if (response.get("x-function") != null) {
						new StringBuilder("x-function: ").append(response.get("x-function").toString());
					}
					if (response.getJSONObject("FICS") != null) {
						// A missing or null BODY1 gives [Ref: 047].
						if (! response.getJSONObject("FICS").has("BODY1") || response.getJSONObject("FICS").get("BODY1") == null) {

							enterNumberFragment.cancelTimerAndDialog();

							// BODY1 missing from the response
							new Bundle();
							SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_047", null);

							GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
									.setDialogType(35);
							dialog.title                 = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
							dialog.positiveText          = StringUtils.getString(R.string.ok);
							dialog.negativeText          = "";
							dialog
									.setIcon(R.drawable.ic_dialog_network)
									.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 047]")
									.show();
						} else {
							enterNumberFragment.cancelTimerAndDialog();

							// The checks below are exact matches: the plain text means blacklisted
							// [Ref: 045], the same text with "!!!" means the sign-up limit was
							// reached [Ref: 046], and any other BODY1 counts as success.
							String message = response
									.getJSONObject("FICS")
									.get("BODY1")
									.toString();

							// INFO, blacklisted
							if ("not valid to sign-up".equals(message)) {
								Bundle params = new Bundle();
								SignUpActivity.getInstance().analytics.logEvent("blacklisted_045", null);

								GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
										.setDialogType(26);
								dialog.positiveText                 = StringUtils.getString(R.string.ok);
								dialog.negativeText                 = "";
								dialog.title                        = StringUtils.getString(R.string.notice_header);
								dialog.setMessage(StringUtils.getString(R.string.sign_up_blacklisted) + " [Ref: 045]").show();
							}
							// INFO, exceeded maximum signup
							else if ("not valid to sign-up!!!".equals(message)) {
								new Bundle();
								SignUpActivity.getInstance().analytics.logEvent("max_signup_046", null);
								GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
										.setDialogType(37);
								dialog.positiveText                 = StringUtils.getString(R.string.ok);
								dialog.negativeText                 = "";
								dialog.title                        = "";
								dialog.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_message_cannot_signup) + " [Ref: 046]").show();
							}
							// SUCCESS
							else {
								Bundle params = new Bundle();
								SignUpActivity.getInstance().analytics.logEvent("get_verification_code_success", null);

								// extract the msisdn transparent to the user
								if (message != null && message.contains("MSISDN=")) {
									new StringBuilder("MSISDN: ").append(message.split("MSISDN=")[1]);
									// set user msisdn from a formal verification code response
									Common.getInstance().setMsisdn(message.split("MSISDN=")[1]);
								}
								// advance to the next view
								Common.getInstance().setSignUpState(12);

								// Switches to screen index 2 and turns Next off, so the new screen
								// starts with it disabled.
								SignUpActivity.getInstance().showFragment(2);
								SignUpActivity.getInstance().disableNextButton();
							}
						}
					}
				}
			} catch (Exception e) {
				// Any JSON or other exception during the handling above ends here as [Ref: 049],
				// after the timer and spinner are stopped.
				e.printStackTrace();
				enterNumberFragment.cancelTimerAndDialog();

				new Bundle();
				SignUpActivity.getInstance().analytics.logEvent("get_verification_code_fail_049", null);

				GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance())
						.setDialogType(35);
				dialog.title                = StringUtils.getString(R.string.dialog_fetching_verification_code_err_hdr);
				dialog.positiveText         = StringUtils.getString(R.string.ok);
				dialog.negativeText         = "";
				dialog
						.setIcon(R.drawable.ic_dialog_network)
						.setMessage(StringUtils.getString(R.string.dialog_fetching_verification_code_err) + " [Ref: 049]")
						.show();
			}
		}
	}
}
