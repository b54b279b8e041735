/*
 * Lets the user type a voucher code and send it as a top-up. onCreateView wires the input and
 * buttons, builds the dialog shown when sending is impossible, and settles the profile fields by
 * merging Prefs with the MyInfo held in Common. onActivityCreated then shows the barcode image. As
 * the text changes, onTextChanged enables submit and swaps the toolbar's clear and add items.
 * onClick sends the code through HalfPriceService when network and SIP registration are both
 * present and otherwise shows the dialog; a send or a cancel returns to the top-up main screen and
 * clears the input.
 */
package ph.privivex.nce.topup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.BitmapUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

/**
 * Fragment for entering and submitting a top-up voucher code.
 */
public class VoucherView extends OptimizedFragment implements TextWatcher, View.OnClickListener {
	/**
	 * Static, so the last submitted code is shared across instances; onClick sets it on submit and
	 * onDestroyView resets it to "".
	 */
	public static String voucherCode;
	public HalfPriceAndroidClientActivity activity;
	/**
	 * Read from the activity singleton in the constructor, so the activity and its moreManager
	 * must exist before this fragment is created.
	 */
	public final TopUpManagerFragment topUpManager;
	public EditText codeInput;
	public ImageView barcodeImage;
	private PopUpMaterialDialog dialog;
	private FabButtonManager fabManager;
	private String firstName = "";
	private String lastName = "";
	private String msisdn = "";
	private String referenceCode = "";
	private String email = "";
	private String country = "";
	private LinearLayout container;
	private Button submitButton;
	private Button cancelButton;

	public VoucherView(){
		activity = HalfPriceAndroidClientActivity.getInstance();
		topUpManager = activity.moreManager.topUpManager;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = HalfPriceAndroidClientActivity.getInstance();
		// Runs after onCreateView, so barcodeImage is already bound when updateBarcode uses it.
		updateBarcode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.content_voucher_view, container, false);
		this.container = (LinearLayout)rootView.findViewById(R.id.voucherViewLin);
		codeInput = (EditText)rootView.findViewById(R.id.code_input_editText);
		// Starts empty, so the toolbar lines below show add and hide clear, and submit stays
		// disabled until text is typed.
		codeInput.setText("");
		barcodeImage = (ImageView)rootView.findViewById(R.id.barcode_img);
		submitButton = (Button)rootView.findViewById(R.id.submit_button);
		cancelButton = (Button)rootView.findViewById(R.id.cancel_button);
		submitButton.setOnClickListener(this);
		submitButton.setEnabled(false);
		submitButton.setTextColor(getResources().getColor(R.color.disbale_color));
		cancelButton.setOnClickListener(this);
		codeInput.addTextChangedListener(this);
		if (codeInput != null){
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_clear_text).setVisible(codeInput.getText().length() > 0);
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_add).setVisible(codeInput.getText().length() == 0);
		}
		int heightDps = 163;
		int heightPixels = Utils.dpToPx(heightDps);
		// The barcode height is fixed at 163 dp, converted to pixels for the layout params, and
		// the width fills the parent.
		barcodeImage.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels));

		String messageDisplay = StringUtils.getString(R.string.vouchar_dialog_mesage);
		// Built once per view with topUpManager and listener code 6; showDialog shows it when
		// submitting without network or SIP registration.
		dialog = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance(), topUpManager);
		dialog.setListenerCode(6);
		dialog.positiveText = StringUtils.getString(R.string.ok);
		dialog.setTitle("").setMessage(messageDisplay);


		// Profile values come from Prefs, with the device account email given as the default for
		// EMAIL.
		firstName = Prefs.getString2("FNAME", null);
		lastName = Prefs.getString2("LNAME", null);
		email = Prefs.getString2("EMAIL",AccountsUtils.getAccountEmail());
        country = Prefs.getString2("COUNTRY", null);
		msisdn = Common.getInstance().getMsisdn();

		// A value counts as present only when it is non-null, not empty and not the text "null";
		// this check also requires referenceCode to be present.
		if (firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0 && lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0 && email != null && email.compareTo("") != 0 && email.compareTo("null") != 0
				&& msisdn != null && msisdn.compareTo("") != 0 && msisdn.compareTo("null") != 0 && country != null && country.compareTo("") != 0 && country.compareTo("null") != 0
				&& referenceCode != null && referenceCode.compareTo("") != 0 && referenceCode.compareTo("null") != 0) {
			if (firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0 && lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0 && email != null && email.compareTo("") != 0 && email.compareTo("null") != 0) {
				MyInfo myInfo = new MyInfo();
				myInfo.setmFname(firstName);
				myInfo.setmLname(lastName);
				myInfo.setmEmail(email);
				Common.getInstance().setMyInfo(myInfo);
			}
		} else if (Common.getInstance().getMyInfo() != null) {
			if (Common.getInstance().getMyInfo().getmFname() != null && !Common.getInstance().getMyInfo().getmFname().equals("null") && !Common.getInstance().getMyInfo().getmFname().equals("")) {
				firstName = Common.getInstance().getMyInfo().getmFname();
			}
			if (Common.getInstance().getMyInfo().getmLname() != null && !Common.getInstance().getMyInfo().getmLname().equals("null") && !Common.getInstance().getMyInfo().getmLname().equals("")) {
				lastName = Common.getInstance().getMyInfo().getmLname();
			}
			if (Common.getInstance().getMyInfo().getmEmail() != null && !Common.getInstance().getMyInfo().getmEmail().equals("null") && !Common.getInstance().getMyInfo().getmEmail().equals("")) {
				email = Common.getInstance().getMyInfo().getmEmail();
			}

			// Written back to Prefs only when first name, last name and email are all present, so
			// this step stores all three or none.
			if (firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0 && lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0 && email != null && email.compareTo("") != 0 && email.compareTo("null") != 0) {
				if (firstName != null && firstName.compareTo("") != 0 && firstName.compareTo("null") != 0) {
					Prefs.putString2("FNAME", firstName);
				}

				if (lastName != null && lastName.compareTo("") != 0 && lastName.compareTo("null") != 0) {
					Prefs.putString2("LNAME", lastName);
				}

				if (email != null && email.compareTo("") != 0 && email.compareTo("null") != 0) {
					Prefs.putString2("EMAIL", email);
				}
			}
		}
		// Created here for onResume, which runs after onCreateView and hides the floating button.
		fabManager = new FabButtonManager();
		return rootView;
	}
	/**
	 * Posted to the UI thread. A blank path, or a file that does not decode, hides the image;
	 * otherwise it shows a copy of the decoded bitmap. The file is decoded twice, once to test it
	 * and once to display it.
	 */
	public void updateBarcode(){
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String barcodePath = Common.getInstance().getBarcodePath();
				if(!"".equals(barcodePath.trim())){
					if(BitmapUtils.loadFileBitmap(barcodePath) != null){
						barcodeImage.setVisibility(ImageView.VISIBLE);
						barcodeImage.setImageBitmap(Bitmap.createBitmap(BitmapUtils.loadFileBitmap(barcodePath)));
					} else {
						barcodeImage.setVisibility(ImageView.GONE);
					}
				}else{
					barcodeImage.setVisibility(ImageView.GONE);
				}
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Starts true so that a cancel passes the cleanup test below; any other view sets it
		// false, so nothing is cleared.
		boolean isSipRegistered = true;
		if (view == submitButton) {
			HalfPriceService halfPriceService = SipManager.getInstance().getHalfPriceService();
			SipManagerState sipState = HalfPriceService.getSipState();
			isSipRegistered = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isSipRegistered(sipState);
			// Trimmed before sending; for example "  AB12 " becomes "AB12".
			voucherCode = codeInput.getText().toString().trim();

			if (isSipRegistered) {
				halfPriceService.sendVoucher(voucherCode);
				// The main screen returns right after the send call, without waiting for a reply.
				topUpManager.showMain();
			} else {
				// When the send is not possible, the input and keyboard are left as they are, so
				// the user can retry.
				showDialog();
			}
		} else if (view == cancelButton) {
			topUpManager.showMain();
		} else {
			isSipRegistered = false;
		}

		if (view == cancelButton || (isSipRegistered && view == submitButton)) {
			// The watcher is detached before clearing, so setting the text to "" does not run
			// onTextChanged.
			codeInput.removeTextChangedListener(this);
			codeInput.setText("");
			// Hides the soft keyboard that was opened for the code input.
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(codeInput.getWindowToken(), 0);
		}
	}

	/**
	 * What follows a voucher code handed on by the toolbar's done item or sent by SMS: the top-up
	 * main screen shows again, as after the submit button.
	 */
	public final VoucherSentListener listener = new VoucherSentListener();
	/**
	 * The same object as listener, so both names reach one onVoucherSent.
	 */
	public final VoucherSentListener redeemListener = listener;

	public final class VoucherSentListener {
		public void onVoucherSent() {
			topUpManager.showMain();
		}

		/**
		 * Redeeming has the same effect as a sent voucher: the main screen shows.
		 */
		public void onRedeem() {
			onVoucherSent();
		}
	}

	/** The toolbar's done item sends the code as the submit button does. */
	public final void submit() {
		// Goes through onClick, so the network and SIP checks apply just as for a button tap.
		onClick(submitButton);
	}

	public final void showDialog() {
		dialog.show();
	}

	@Override
	public void onDestroyView() {
		// Clears the shared static code when this view is torn down.
		voucherCode = "";
		super.onDestroyView();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	@SuppressLint("ResourceAsColor") @Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Whitespace-only text counts as empty; for example "   " keeps submit disabled and shows
		// the add item in its disabled state.
		if (s.toString().trim().length() > 0){
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_clear_text).setVisible(true);
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_add).setVisible(false);
			submitButton.setTextColor(getResources().getColor(R.color.black_color));
			submitButton.setEnabled(true);
		}else {
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_clear_text).setVisible(false);
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_add).setVisible(true);
			HalfPriceAndroidClientActivity.getInstance().toolbar.getMenu().findItem(R.id.action_add).setEnabled(false);
			submitButton.setEnabled(false);
			submitButton.setTextColor(getResources().getColor(R.color.disbale_color));
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// fabManager is set in onCreateView, which runs before onResume.
		fabManager.hideFabNow();
	}
}
