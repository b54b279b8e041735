/*
 * Lists top-up amounts as buttons and, on a tap, sends a card top-up request and waits for its
 * outcome. onBindViewHolder fills each row from amounts and gives its button a click listener.
 * That listener reads profile values from Prefs and Common into the adapter's fields, which all
 * rows share, builds a CardDetails and hands it to HalfPriceService. After sending, one
 * CountDownTimer per adapter keeps the loading dialog of TopUpManagerFragment up; if the timer
 * runs out, it resets the top-up views and offers a retry. Without network or SIP registration,
 * only a snackbar is shown.
 */
package ph.privivex.nce.topup;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.dialogs.PopUpMaterialDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.webservice.MyInfo;

/**
 * Adapter listing the credit card top-up amounts.
 */
public class CreditCardViewHorizontalAdapter extends
		RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	/**
	 * Labels shown one per row, in the form "RM <amount>"; the amount that is sent is cut from
	 * this label.
	 */
	String[] amounts;
	/**
	 * The single pending timeout for this adapter; a new tap cancels the previous one before
	 * starting its own.
	 */
	CountDownTimer timer;
	HalfPriceService halfPriceService;
	TopUpManagerFragment topUpManager;
	/**
	 * This field and the ones below hold the values of the latest tap, and every row's listener
	 * writes them.
	 */
	String[] amountParts;
	String firstName = "";
	String lastName = "";
	String msisdn = "";
	String amount = "";
	String email = "";
	String country = "";
	int mode;

	public CreditCardViewHorizontalAdapter(Context context, String[] amounts) {
		this.context = context;
		this.amounts = amounts;
		halfPriceService = SipManager.getInstance().getHalfPriceService();
		topUpManager = HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager;
	}

	@Override
	public int getItemCount() {
		return amounts.length;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup,
			int position) {
		View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(
				R.layout.credit_card_item, viewGroup, false);
		return new CreditCardViewHolder(itemView);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		CreditCardViewHolder viewHolder = (CreditCardViewHolder) holder;
		viewHolder.amountText.setText(amounts[position]);
		if (viewHolder.actionButton != null) {
			viewHolder.actionButton
					.setBackgroundColor(HalfPriceAndroidClientActivity
							.getInstance().getResources()
							.getColor(Common.getButtonColor()));
		}
		viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean isSipRegistered = false;
				// "RM 50" splits into "" and "50", so amountParts[1] is "50" and the request
				// carries "50.00". A label without "RM " gives one part, and amount keeps what an
				// earlier tap stored, which starts as "".
				amountParts = amounts[position].split("RM ");
				SipManagerState sipState = HalfPriceService.getSipState();
				// Both network and SIP registration are required; if either is missing, the
				// snackbar below is shown instead.
				isSipRegistered = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isSipRegistered(sipState);
				if (isSipRegistered) {
					firstName = Prefs.getString2("FNAME", null);
					lastName = Prefs.getString2("LNAME", null);
					email = Prefs.getString2("EMAIL",
							AccountsUtils.getAccountEmail());
					country = Prefs.getString2("COUNTRY", null);
					msisdn = Common.getInstance().getMsisdn();
					mode = Common.getInstance().getMode();
					if (amountParts.length > 1)
						amount = amountParts[1];
					boolean validData = true;
					MyInfo myAccountInfo = Common.getInstance().getMyInfo();
					// The email check uses the MyInfo held in Common, not the email read from
					// Prefs; an empty email or the literal text "null" there counts as invalid.
					if (myAccountInfo != null) {
						if (TextUtils.isEmpty(myAccountInfo.getmEmail())
								|| myAccountInfo.getmEmail().equals("null")) {
							validData = false;
						}
					} else {
						// This branch runs only when myAccountInfo is null, so validData always
						// becomes false here and the invalid-account dialog is shown.
						if (TextUtils.isEmpty(email) || myAccountInfo == null) {
							validData = false;
						}
					}
					if (validData) {
						// Fetched again at send time, so the request goes to the service
						// SipManager holds at that moment.
						halfPriceService = SipManager.getInstance()
								.getHalfPriceService();
						CardDetails cardDetails = new CardDetails();
						// For example, firstName "Ana" and lastName "Cruz" give "Ana Cruz"; an
						// empty or null firstName falls back to the email.
						cardDetails.name = TextUtils.isEmpty(firstName) ? email
								: (firstName + " " + lastName);
						cardDetails.msisdn = msisdn;
						cardDetails.amount = amount + ".00";
						cardDetails.email = email;
						cardDetails.mode = mode;
						halfPriceService.sendCardTopUp(cardDetails,HalfPriceAndroidClientActivity.class);
						topUpManager.showLoadingDialog();
						// Cancelling first means repeated taps leave only one timeout running.
						if (timer != null)
							timer.cancel();
						// 15 s timeout ticking every 1000 ms. While no loading dialog exists, each
						// tick shows one. Unless cancelled, the timer then
						// resets the views and offers a retry.
						timer = new CountDownTimer(15 * 1000, 1000) {
							@Override
							public void onTick(long millisUntilFinished) {
								if (HalfPriceAndroidClientActivity.getInstance().moreManager.progressDialog == null)
									topUpManager.showLoadingDialog();
							}

							@Override
							public void onFinish() {
								topUpManager.resetTopUpViews();
								// The title is set through the class, so the empty title is a
								// static value shared by every GenericMaterialDialog, not only
								// this one.
								GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setDialogType(15);
								GenericMaterialDialog.title = "";
								dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.REQUEST_TOPUP_AGAIN);
								dialog.setNegativeTextRes(R.string.cancel).setMessage(VoopeeApplication.getAppContext().getString(R.string.request_timeout)).show();
							}
						};
						timer.start();
					} else {
						showMessageDialog();
					}
				} else {
					SnackBarManager
							.show(v, R.string.score_service_not_available);
				}
			}
		});
	}

	/**
	 * Shows the invalid-account popup with listener code 0 and an upper-cased update label; being
	 * static, it needs no adapter instance.
	 */
	public static void showMessageDialog() {
		String messageDisplay = VoopeeApplication.getAppContext().getString(R.string.invalidAccount);
		String titleFromValue = VoopeeApplication.getAppContext().getString(R.string.invalid_account);
		PopUpMaterialDialog message = new PopUpMaterialDialog(HalfPriceAndroidClientActivity.getInstance()).setListenerCode(0);
		message.positiveText = VoopeeApplication.getAppContext().getString(R.string.update_option).toUpperCase();
		message.setTitle(titleFromValue).setMessage(messageDisplay).show();
	}

	/**
	 * Looks both views up once per inflated row, so binding only sets text, colour and the
	 * listener.
	 */
	class CreditCardViewHolder extends RecyclerView.ViewHolder {
		TextView amountText;
		Button actionButton;

		public CreditCardViewHolder(View itemView) {
			super(itemView);
			amountText = (TextView) itemView
					.findViewById(R.id.amountText);
			actionButton = (Button) itemView
					.findViewById(R.id.actionButton);
		}
	}
}
