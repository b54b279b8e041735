/*
 * A fragment for a card top-up. The pay button checks the network and SIP readiness, gathers the
 * user's name, email, country and customer id, and sends the amount picked in the horizontal card
 * list through the half-price service. After sending, it shows a loading dialog and starts a
 * 15-second countdown shared by all instances; if nothing cancels it first, a dialog offering
 * retry or contact support appears. Cancel, InputForm.reset and onDestroyView stop that countdown,
 * and PaymentRetry.launch reruns the same checks as the pay button.
 */
package ph.privivex.nce.topup;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.dialogs.PopUpDialog;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

@SuppressLint("ValidFragment")
public class CreditCardView extends OptimizedFragment implements View.OnClickListener {

	private Button payButton, cancelButton;
	/**
	 * Static, so all instances share it. Only the cancel button clears it here.
	 */
	public static PopUpDialog activeDialog;

	/**
	 * Taken from the activity singleton when the fragment is built, and taken again in
	 * onActivityCreated.
	 */
	private HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
	/**
	 * Resolved when the fragment is built, so the activity's moreManager and its top-up manager
	 * must already exist.
	 */
	private TopUpManagerFragment topUpFragment = HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager;

	public boolean processing = false;
	private HalfPriceService halfPriceService;
	/**
	 * Filled by ensureUserInfo before each payment. amount is set only in submitPayment, so during
	 * ensureUserInfo it holds the previous payment's amount and is empty on a first attempt.
	 */
	private String firstName = "", lastName = "", customerId = "", amount = "", email = "", country = "";
	private LinearLayout snackBarParent;
	/**
	 * Taken from Common in ensureUserInfo and sent with the card details.
	 */
	private int cardType;
	private String[] cardTypes;
	private RecyclerView cardRecycler;
	private LinearLayoutManager cardLayoutManager;
	private CreditCardViewHorizontalAdapter cardAdapter;


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = HalfPriceAndroidClientActivity.getInstance();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.payment_form_new, container, false);

		halfPriceService = SipManager.getInstance().getHalfPriceService();

		snackBarParent = (LinearLayout) rootView.findViewById(R.id.dialog_layout_parent);

		cardRecycler = (RecyclerView) rootView.findViewById(R.id.cardRecycler);

		payButton = (Button) rootView.findViewById(R.id.payButton);
		cancelButton = (Button) rootView.findViewById(R.id.cancelButton);

		payButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		cardRecycler.hasFixedSize();
		cardLayoutManager = new LinearLayoutManager(getActivity());
		cardLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		cardRecycler.setLayoutManager(cardLayoutManager);

		// Local-release builds list the test card services. Other builds load the array by its
		// resource id.
		if (SettingsProvider.LOCAL_RELEASE){
			cardTypes = activity.getResources().getStringArray(R.array.payment_card_services_test);
		}
		else{
			cardTypes = activity.getResources().getStringArray(2130903057);
		}

		// The adapter is built only by the first onCreateView, so the same adapter, and the amount
		// chosen in it, is kept when the view is recreated.
		if (cardAdapter == null){
			cardAdapter = new CreditCardViewHorizontalAdapter(activity, cardTypes);
		}

		cardRecycler.setAdapter(cardAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		FabButtonManager fab = new FabButtonManager();
		fab.hideFabNow();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.payButton) {
			SipManagerState currentSipState = HalfPriceService.getSipState();
			// Payment needs both a network and a SIP state that Utils.isSipReady accepts.
			// Otherwise only a no-network snackbar is shown.
			boolean networkAvailable = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isSipReady(currentSipState);
			if (networkAvailable){
				if (ensureUserInfo()){
					submitPayment();
				}
				else{
					showPaymentError();
				}
			}else{
				SnackBarManager.showText(snackBarParent, StringUtils.getString(R.string.NetworkNotAvailableTxt));
			}
		}
		else if (v.getId() == R.id.cancelButton){
			// Cancel stops the timeout, drops the active dialog, returns the top-up screen to its
			// main view and clears callActive2.
			cancelCountdown();
			activeDialog = null;
			topUpFragment.showMain();
			HalfPriceService.callActive2 = false;
		}
	}

	public final void submitPayment() {

		// Fetched again for each payment instead of using the service taken in onCreateView.
		halfPriceService = SipManager.getInstance().getHalfPriceService();

		new StringBuilder("email :: ").append(email);
		new StringBuilder("amount :: ").append(amount);

		String sendTo = "";
		CardDetails cardDetails = new CardDetails();

		// The recipient name is first and last name joined by a space, the first name alone when
		// the last name is empty, or the email when there is no first name.
		if (!TextUtils.isEmpty(firstName)){
			sendTo = TextUtils.isEmpty(lastName) ? firstName : firstName+" "+lastName;
		}else{
			sendTo = email;
		}

		cardDetails.name = sendTo;
		cardDetails.customerId = customerId;
		// amount is the one last chosen in the card list, kept in whole units, so "500" is sent
		// as "500.00".
		amount = cardAdapter.amount;
		cardDetails.amount = amount + ".00";
		cardDetails.email = email;
		cardDetails.cardType = cardType;

		// The details are sent together with the activity class.
		halfPriceService.sendCardTopUp(cardDetails, HalfPriceAndroidClientActivity.class);

		topUpFragment.showLoadingDialog();
		
		// Any earlier countdown is cancelled first so only one timeout runs. The field is static,
		// so this also cancels a countdown started by another instance.
		if (countDownTimer!=null) countDownTimer.cancel();
			(countDownTimer = new CountDownTimer(15000L, 1000L) {

			@Override
			public void onTick(long millisUntilFinished) {
				// Runs once a second. The builder's text is not used.
				new StringBuilder("onTick   --->  ").append(millisUntilFinished/1000L);
				// The loading dialog is shown again whenever none exists, keeping one up for the whole
				// 15-second wait.
				if (HalfPriceAndroidClientActivity.getInstance().moreManager.progressDialog==null){
					topUpFragment.showLoadingDialog();
				}
			}

			@Override
			public void onFinish() {
				// After 15 seconds with no cancel, the top-up views are reset and a type-15 dialog
				// offers retry or contact support with the failure message. Its title is cleared
				// through the static dialogTitle before it is shown.
				topUpFragment.resetTopUpViews();
				GenericMaterialDialog dialog = new GenericMaterialDialog(activity).setDialogType(15);
				GenericMaterialDialog.dialogTitle = "";
				dialog.positiveText = StringUtils.getString(R.string.user_retryService);
				dialog.negativeText = StringUtils.getString(R.string.common_contactSupport);
				dialog.setMessage(StringUtils.getString(R.string.process_failure)).show();
			}
		}).start();
	}

	/**
	 * Static, so the timeout can be stopped without an instance. It works when no timer exists and
	 * always leaves the field null.
	 */
	public static void cancelCountdown() {
		if (countDownTimer!=null){
			countDownTimer.cancel();
		}
		countDownTimer = null;
	}

	/**
	 * One timer for all instances, null when none is pending.
	 */
	private static CountDownTimer countDownTimer;

	/**
	 * The form that the type 15 GenericDialog resets: reset() stops the pending timeout.
	 */
	public final InputForm inputForm = new InputForm();

	public final class InputForm {
		public void reset() {
			cancelCountdown();
		}
	}

	/**
	 * Returns true when enough user info exists. When every field, including the amount from the
	 * last payment, is non-empty and not the text "null", the name and email are cached in
	 * Common's MyInfo. Otherwise the method falls back to the cached MyInfo.
	 */
	private boolean ensureUserInfo() {

		boolean missingUserInfo = false;

		firstName = Prefs.getString2("FNAME", null);
		lastName = Prefs.getString2("LNAME", null);
		// The email falls back to the device's default account email when none is stored.
		email = Prefs.getString2("EMAIL", AccountsUtils.getDefaultEmail());
		country = Prefs.getString2("COUNTRY", null);
		customerId = Common.getInstance().getCustomerId();
		cardType = Common.getInstance().getCardType();

		if ((firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0)&&
				(lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0) &&
				(email != null && email.compareTo("") != 0 && email.compareTo("null") != 0) &&
				(customerId != null && customerId.compareTo("") != 0 && customerId.compareTo("null") != 0) &&
				(country != null && country.compareTo("") != 0 && country.compareTo("null") != 0) &&
				(amount != null && amount.compareTo("") != 0 && amount.compareTo("null") != 0) ){

			//save info to local variables in Common
			if ((firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0) &&
					(lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0) &&
					(email != null && email.compareTo("") != 0 && email.compareTo("null") != 0))
			{
				MyInfo myInfo = new MyInfo();
				myInfo.setmFname(firstName);
				myInfo.setmLname(lastName);
				myInfo.setmEmail(email);
				Common.getInstance().setMyInfo(myInfo);
			}
		}
		else{
			// Fallback path: any non-empty value in the cached MyInfo that is not "null" replaces
			// the matching local value. Country and amount are not checked again here.
			if (Common.getInstance().getMyInfo()!=null){

				if (Common.getInstance().getMyInfo().getmFname()!=null &&
						!Common.getInstance().getMyInfo().getmFname().equals("null") &&
						!Common.getInstance().getMyInfo().getmFname().equals(""))
				{
					firstName = Common.getInstance().getMyInfo().getmFname();
				}

				if (Common.getInstance().getMyInfo().getmLname()!=null &&
						!Common.getInstance().getMyInfo().getmLname().equals("null") &&
						!Common.getInstance().getMyInfo().getmLname().equals(""))
				{
					lastName = Common.getInstance().getMyInfo().getmLname();
				}

				if (Common.getInstance().getMyInfo().getmEmail()!=null &&
						!Common.getInstance().getMyInfo().getmEmail().equals("null") &&
						!Common.getInstance().getMyInfo().getmEmail().equals(""))
				{
					email = Common.getInstance().getMyInfo().getmEmail();
				}

				// Fails only when first name, last name and email are all empty. For example, an
				// empty country with a cached first name still passes.
				if ((TextUtils.isEmpty(firstName)) &&
						(TextUtils.isEmpty(lastName)) &&
						(TextUtils.isEmpty(email)))
				{
					missingUserInfo = true;
				}else{
					// Store the recovered values back to the preferences
					if (    (firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0)){
						Prefs.putString2("FNAME", firstName);
					}
					if ((lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0)){
						Prefs.putString2("LNAME", lastName);
					}
					if ((email != null && email.compareTo("") != 0 && email.compareTo("null") != 0)){
						Prefs.putString2("EMAIL", email);
					}
				}
			}else{
				missingUserInfo = true;
			}
		}
		return  !missingUserInfo;
	}

	/**
	 * The retry that the top-up timeout dialog (GenericMaterialDialog type 15) offers: launch()
	 * starts the payment again.
	 */
	public final PaymentRetry phoneBookDialog = new PaymentRetry();

	public final class PaymentRetry {
		public void launch() {
			startPayment();
		}
	}

	/**
	 * Same checks and outcomes as the pay button's branch in onClick.
	 */
	public final void startPayment() {
		SipManagerState currentSipState = HalfPriceService.getSipState();
		boolean networkAvailable = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isSipReady(currentSipState);
		if (networkAvailable){
			if (ensureUserInfo()){
				submitPayment();
			}
			else{
				showPaymentError();
			}
		}else{
			SnackBarManager.showText(snackBarParent, StringUtils.getString(R.string.NetworkNotAvailableTxt));
		}
	}
	private boolean paymentPending = false;

	/**
	 * Shown when ensureUserInfo returns false. The dialog gets listener code 0 and an upper-cased
	 * OK button.
	 */
	private void showPaymentError() {
		String msg = StringUtils.getString(R.string.emptycredentials);
		String title = StringUtils.getString(R.string.payment_failed_notice);
		PopUpMaterialDialog dialog = new PopUpMaterialDialog(activity)
				.setListenerCode(0);
		dialog.positiveText = StringUtils.getString(R.string.ok).toUpperCase();
		dialog.setTitle(title)
				.setMessage(msg)
				.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops both the static timeout and the card adapter's timer when the view goes away, so
		// neither fires afterwards. The adapter's timer is also set to null.
		cancelCountdown();
		if (this.cardAdapter!=null) {
			CreditCardViewHorizontalAdapter adapter = this.cardAdapter;
			if (adapter.timer != null) {
				adapter.timer.cancel();
			}
			adapter.timer = null;
		}
	}
}
