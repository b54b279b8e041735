package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.Context;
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

import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * Signup step where the user types a mobile number. The country prefix and header come from the
 * SIM, and Next is enabled only while the typed number is valid for that region.
 */
public class EnterNumberFragment extends OptimizedFragment {

	private static EnterNumberFragment instance;
	/**
	 * A single shared DEL key-down event. Dispatching it to the field deletes one character before
	 * the cursor, as a hardware backspace would.
	 */
	private static final KeyEvent backSpaceEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

	/**
	 * Returns the one retained instance and creates it on first use. onDestroy clears it, so the
	 * next call builds a fresh fragment.
	 */
	public static EnterNumberFragment getInstance() {
		if (instance == null) {
			instance = new EnterNumberFragment();
		}
		return instance;
	}

	private TelephonyManager telephonyManager;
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

	/**
	 * The prefix and header are filled only when the permission check passes. Otherwise countryIso
	 * keeps its current value, and validation falls back to the default locale's country when it
	 * is empty.
	 */
	public final void setupView() {

		if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.CONTACTS_PERMISSIONS_PLACEHOLDER)) {
			telephonyManager = (TelephonyManager)VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
			if (tvNumberPrefix != null) {
				// getSimCountryIso gives a lowercase ISO code such as "ph". libphonenumber region
				// codes and Locale countries use the uppercase form, "PH".
				countryIso = telephonyManager.getSimCountryIso().toUpperCase();
				// On 5.1 and later, the country of the subscription in slot 0 wins over the SIM
				// country, but only when it reports one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					SubscriptionInfo subscriptionInfo = SubscriptionManager.from(getContext()).getActiveSubscriptionInfoForSimSlotIndex(0);
					if (subscriptionInfo != null && !TextUtils.isEmpty(subscriptionInfo.getCountryIso())) {
						countryIso = subscriptionInfo.getCountryIso().toUpperCase();
					}
				}
				if (!TextUtils.isEmpty(countryIso)) {
					// For example, "PH" gives "+63". An unknown region makes
					// getCountryCodeForRegion return 0, so the prefix reads "+0".
					tvNumberPrefix.setText(String.format("+%d", PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryIso)));
					// A Locale with only a country part yields that country's name in the default
					// language, e.g. "Philippines".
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
		if (etPhoneNumber == null || !isValidPhoneNumber()) {
			SignUpActivity.getInstance().disableNextButton();
			return;
		}
		dialogBuilder = new AlertDialog.Builder(SignUpActivity.getInstance());
		dialogBuilder.setMessage(tvNumberPrefix.getText().toString() + " " + etPhoneNumber.getText().toString())
				.setCancelable(false)
				.setPositiveButton(R.string.ok, new EnterNumberFragment$1(this))
				.setNegativeButton(R.string.cancel, new EnterNumberFragment$2(this))
				.show();
	}

	/**
	 * True only when the text matches the generic phone pattern and libphonenumber accepts it for
	 * the region: countryIso when known, else the default locale's country. Empty text, a pattern
	 * mismatch or a parse failure all give false.
	 */
	private boolean isValidPhoneNumber() {
		boolean isValid = false;

		if ( ! TextUtils.isEmpty(etPhoneNumber.getText().toString()) && Patterns.PHONE.matcher(etPhoneNumber.getText()).matches()) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			String phoneNumberProto = etPhoneNumber.getText().toString();
			try {
				String regionCode;
				if (TextUtils.isEmpty(countryIso)) {
					regionCode = Locale.getDefault().getCountry().toUpperCase();
				} else {
					regionCode = countryIso;
				}
				Phonenumber.PhoneNumber number = phoneUtil.parse(phoneNumberProto, regionCode);
				number.getCountryCode();
				// Reparsing only the national digits drops any "+CC" the user typed, so the number
				// is always judged against regionCode. For example, "+639171234567" becomes
				// 9171234567 and is checked as a PH number.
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

		// Prefers the activity's service, then SipManager's. It stays null when neither exists,
		// and the get-code click tries again.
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
		// Stops the timeout and dismisses the spinner so neither outlives the fragment.
		cancelTimerAndDialog();
		instance = null;
	}

	/**
	 * Can be called more than once. The timer reference is cleared, but the dialog reference is
	 * kept.
	 */
	final void cancelTimerAndDialog() {
		if (countDownTimer != null)
			countDownTimer.cancel();
		countDownTimer = null;
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Posts the GetVerificationCode request on a background thread. The params must be {msisdn,
	 * userAgent}.
	 */
	class HttpPostGetCodeAsyncTask extends AsyncTask {
		GetVerificationCodeInterface  callback;

		@Override
		protected Object doInBackground(Object[] params) {
			// The cast works because executeOnExecutor is handed a String[], which becomes the
			// varargs array itself.
			String[] values = (String[]) params;
			return fetchVerificationCode(values[0], values[1]);
		}

		@Override
		protected void onPostExecute(Object o) {
			JSONObject result = (JSONObject) o;
			super.onPostExecute(result);
			if ( callback != null) {
				callback.onCodeResponse(result);
			}
		}

		public HttpPostGetCodeAsyncTask(GetVerificationCodeInterface callback) {
			this.callback = callback;
		}

		/**
		 * If building or posting throws, an empty JSONObject comes back. The callback treats that
		 * as a reply without x-function.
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
					// Repeats both values, e.g. "AppVersion=<agent>;MSISDN=+639171234567".
					ficsObj.put("BODY1",                 "AppVersion=" + useragent + ";MSISDN=" + msisdn);
					ficsObj.put("COOKIE",                SettingsProvider.COOKIE_VALUE);
					requestObj.put("FICS",               ficsObj);

					requestObj.toString(2);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				result = HttpClient.postJson(requestObj);

			} catch (Exception e) {
			}

			return result;
		}

	}

	public interface GetVerificationCodeInterface {
		void onCodeResponse(JSONObject response);
	}

	/**
	 * Wired to the backspace image through the binding class.
	 */
	@OnClick({R.id.img_back_space})
	public void deleteInput() {
		etPhoneNumber.dispatchKeyEvent(backSpaceEvent);
	}
}
