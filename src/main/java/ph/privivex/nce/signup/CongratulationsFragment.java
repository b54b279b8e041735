/*
 * Runs the last sign-up screen, which shows the phone number and balance and waits for the first
 * top-up registration to finish. startWaiting shows a wait dialog under a 15-second
 * CountDownTimer, then either fetches the transfer limit at once or registers the profile. SIP
 * states then arrive in handleState, which fetches the limit, shows the balance or opens the card
 * payment page. fetchTransferLimit posts a JSON request on a background thread, stores the balance
 * in Common and redraws it on the UI thread. The top-up link first checks for an email, then
 * offers a voucher or card dialog.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.dialogs.CreditCardDialog;
import ph.privivex.nce.more.dialogs.VoucherDialog;
import ph.privivex.nce.more.dialogs.WebViewDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class CongratulationsFragment extends OptimizedFragment implements View.OnClickListener {

	/**
	 * The single shared fragment that getInstance returns; onDestroy clears it, so the next call
	 * builds a new one.
	 */
	private static CongratulationsFragment instance;
	private HalfPriceService service = null;
	private TextView balanceView;
	private TextView phoneView;
	private TextView topUpView;
	private CountDownTimer timer;
	private ProgressDialog progressDialog;
	private WebViewDialog webViewDialog;
	/**
	 * The current top-up kind. It is 0 until the bottom sheet opens a dialog, which sets it to
	 * voucherType (1) or cardType (2).
	 */
	public static int topUpType = 0;
	public static int voucherType = 1;
	public static int cardType = 2;

	/**
	 * The last payment URL shown, so a second CARD_TOP_UP_SUCCESSFUL with the same URL does not
	 * open a second web view.
	 */
	private static String lastWebViewUrl = "";

	public static CongratulationsFragment getInstance() {
		if (instance == null) {
			instance = new CongratulationsFragment();
		}

		return instance;
	}

	/**
	 * Shows a wait dialog and runs a 15-second timer that ends in an error dialog unless
	 * stopWaiting cancels it first. It then starts either the transfer-limit request or the first
	 * top-up registration.
	 */
	public void startWaiting() {

		// Uses the service of the sign-up activity if it has one, and otherwise the one from
		// SipManager. If both are null, the state refresh below is skipped.
		if (service == null) {
			service = SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService
					: (SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null);
		}

		// Dismissing the old dialog first keeps repeated calls from stacking wait dialogs.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.please_wait), true, false);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		// The timer runs 15000 ms in total with a tick every 1000 ms, so there are about fifteen
		// ticks before onFinish.
		timer = new CountDownTimer(15000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
				// A tick does nothing while a dialog exists and is either showing or its activity
				// is finishing. Otherwise, when there is no dialog or one was dismissed elsewhere,
				// a new non-cancelable wait dialog takes its place.
				if (progressDialog != null && (SignUpActivity.getInstance().isFinishing() || progressDialog.isShowing() || SignUpActivity.getInstance().isFinishing())) {
				} else {

					progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.please_wait), true);
					progressDialog.setCancelable(false);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							System.out.println("onCancel");
						}
					});
				}
			}

			@Override
			public void onFinish() {
				// Reached only if stopWaiting has not cancelled the timer within 15 seconds, for
				// example when the transfer-limit request got no 200 reply.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				GenericMaterialDialog diag = new GenericMaterialDialog(SignUpActivity.getInstance());
				diag.positiveText = StringUtils.getString(R.string.try_again);
				diag.negativeText = StringUtils.getString(R.string.cancel);
				// title is static on GenericMaterialDialog, so clearing it here also holds for
				// dialogs of that class shown later, until something sets it again.
				GenericMaterialDialog.title = "";
				diag.setDialogType(3).setMessage(StringUtils.getString(R.string.error_balance_inquiry)).show();
			}
		};

		timer.start();
		// If registration has already reached VOOPEE_REGISTER_FIRST_TOP_UP_DONE, the limit is
		// fetched now. Otherwise the roaming and SIM state are refreshed and the profile is
		// registered, and handleState fetches the limit when the DONE state arrives.
		if (service != null && HalfPriceService.getSipState() == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP_DONE) {
			fetchTransferLimit();
		} else {
			if (service != null) {
				service.updateRoamingState();
				service.handleSimState();
			}
			HalfPriceService.registerProfile(SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP);
		}
	}

	/**
	 * Shown after the mandatory data: the step is stored first, so a restart resumes here, then
	 * the first top-up registration starts.
	 */
	public void show() {
		Common.getInstance().setSignUpStep(8);
		startWaiting();
	}

	/**
	 * OK on this screen ends sign-up: the screen is left first (its onPause stores step 8), then
	 * step 9, then the main screen in a new task.
	 */
	public void done() {
		stopWaiting();
		getFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
		Common.getInstance().setSignUpStep(9);
		Intent intent = new Intent(SignUpActivity.getInstance(), HalfPriceAndroidClientActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		SignUpActivity.getInstance().startActivity(intent);
		SignUpActivity.getInstance().finish();
	}

	public void handleState(SipManagerState state) {
		new StringBuilder("SignUpDebug --> CongratulationsActivity --> state: ").append(state);
		// Each incoming state clears callActive2 before the switch handles it.
		HalfPriceService.callActive2 = false;
		new StringBuilder("handleState --> HalfPriceService.isFromService ").append(HalfPriceService.callActive2).append(" sipManagerState ").append(state);
		switch (state) {
		case VOOPEE_REGISTER_FIRST_TOP_UP_DONE:
			fetchTransferLimit();
			break;

		case BALANCE_INQUIRY_SUCCESSFUL:
			// The balance stored in Common gets an "RM " prefix, so "12.50" shows as "RM 12.50";
			// an empty balance shows the welcome text instead.
			stopWaiting();
			String balance = Common.getInstance().getBalance();
			if (!TextUtils.isEmpty(balance)) {
				balanceView.setText("RM" + " " + balance);
			} else {
				balanceView.setText(StringUtils.getString(R.string.welcome_balance));
			}
			break;

		case BALANCE_INQUIRY_ERROR:
			stopWaiting();
			SnackBarManager.show(balanceView, StringUtils.getString(R.string.unable_get_balance));
			break;

		case CARD_TOP_UP_SUCCESSFUL:
			stopWaiting();

			// A trailing semicolon is removed, so "abc;" and "abc" count as the same URL in the
			// check below.
			String url = HalfPriceService.getCreditCardUrl();
			if (url.endsWith(";")) {
				url = url.substring(0, url.length() - 1);
			}
			if (!lastWebViewUrl.equals(url)) {
				// Before the web view opens, the countdown of the card dialog is cancelled and its
				// progress display is dismissed.
				if (creditCardDialog != null) {
					CreditCardDialog.cancelCountDown();
					creditCardDialog.dismissProgress();
				}
				lastWebViewUrl = url;
				webViewDialog = new WebViewDialog(SignUpActivity.getInstance(), url);
				webViewDialog.show();
			}
			break;
		// Any other state only ends the wait.
		default:
			stopWaiting();
			break;
		}

	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.congratulations, container, false);

		phoneView = (TextView) root.findViewById(R.id.textview_phonenumber);
		String phone = Common.getInstance().getPhoneNumber();
		phone = Constants.withPlusPrefix(phone);
		phoneView.setText(phone);
		balanceView = (TextView) root.findViewById(R.id.textview_balance);

		topUpView = (TextView) root.findViewById(R.id.textview_renew_now);
		topUpView.setOnClickListener(this);

		String balance = Common.getInstance().getBalance();
		if (!TextUtils.isEmpty(balance)) {
			balanceView.setText("RM" + " " + balance);
		} else {
			balanceView.setText(StringUtils.getString(R.string.welcome_balance));
		}

		// Cleared on each new view, so the first payment URL after it opens a web view again.
		lastWebViewUrl = "";

		// Both dialogs exist from here on, so the isShowing checks in onClick always have an
		// object to ask. The bottom sheet later replaces them with new instances.
		creditCardDialog = new CreditCardDialog(SignUpActivity.getInstance(), Common.getDialogHandler(), 5);
		voucherDialog = new VoucherDialog(SignUpActivity.getInstance(), Common.getDialogHandler());
		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (service == null) {

			// The same lookup as in startWaiting, done here only if startWaiting has not already
			// set the service.
			service = SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService
					: (SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null);

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen keeps its sign-up step, 8, and saves the settings.
		Common.getInstance().setSignUpStep(8);
		Common.getInstance().saveSettings();
		Common.getInstance().setAppName("Voopee");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public CreditCardDialog creditCardDialog;
	VoucherDialog voucherDialog;

	/**
	 * The retry that the top-up timeout dialog (GenericMaterialDialog type 15) offers: launch()
	 * sends the card payment again.
	 */
	public final PaymentRetry phoneBookDialog = new PaymentRetry();

	public final class PaymentRetry {
		public void launch() {
			creditCardDialog.submitPayment();
		}
	}

	/**
	 * The card form that the type 15 GenericDialog resets: reset() stops the pending payment
	 * timeout.
	 */
	public final InputForm inputForm = new InputForm();

	public final class InputForm {
		public void reset() {
			CreditCardDialog.cancelCountDown();
		}
	}

	/**
	 * Asks the server for the balance and transfer limit on a new thread. Only a 200 reply ends
	 * the wait. Any other status or an exception leaves the timer running, so its onFinish shows
	 * the error dialog.
	 */
	public void fetchTransferLimit() {
		new Thread(new Runnable() {
			public void run() {
				DefaultHttpClient httpclient = null;
				try {
					// The request body takes the shape
					// {"x-function":"GetTransferLimit","FICS":{"FROM_USER":formatted
					// phone,"COOKIE":cookie value}}.
					JSONObject jsonObjSend = new JSONObject();
					JSONObject jsonObjWrapper = new JSONObject();
					jsonObjSend.put("x-function", "GetTransferLimit");
					jsonObjWrapper.put("FROM_USER", StringUtils.formatNumber(Common.getInstance().getPhoneNumber()));
					jsonObjWrapper.put("COOKIE", SettingsProvider.COOKIE_VALUE);
					jsonObjSend.put("FICS", jsonObjWrapper);
					new StringBuilder().append("GetTransferLimit sending :: ").append(jsonObjSend.toString());
					HttpParams param = new BasicHttpParams();
					// Connect and read timeouts are 30 seconds each, longer than the 15-second
					// wait timer.
					HttpConnectionParams.setConnectionTimeout(param, 30000);
					HttpConnectionParams.setSoTimeout(param, 30000);
					httpclient = new DefaultHttpClient(param);

					HttpPost httppost = new HttpPost(SettingsProvider.GET_TRANSFER_LIMIT);
					StringEntity se = new StringEntity(jsonObjSend.toString());
					httppost.setEntity(se);
					HttpResponse response = httpclient.execute(httppost);
					String jsonObjRecv = EntityUtils.toString(response.getEntity());
					int sc = response.getStatusLine().getStatusCode();
					// On 200 the wait ends before any parsing, so a reply without BODY1 or
					// current_balance still stops the timer but leaves the balance and its view
					// unchanged.
					if (sc == 200) {

						stopWaiting();
						progressDialog.dismiss();

						JSONObject jsonObject = null;
						try {
							// The reply is read as FICS.BODY1. The balance, the max transfer and
							// the last-updated time are stored only when current_balance is
							// present and not empty.
							jsonObjSend = new JSONObject(StringUtils.cleanResponse(jsonObjRecv));
							jsonObjWrapper = jsonObjSend.getJSONObject("FICS");
							jsonObject = jsonObjWrapper.getJSONObject("BODY1");
							if (jsonObject != null && jsonObject.has("current_balance")) {

								new StringBuilder().append("jsonObjRecv  :: ").append(jsonObject.toString()).toString();
								String actualAmount = jsonObject.getString("max_allowed_transfer");
								String amount = jsonObject.getString("current_balance");
								String status = "" + sc;
								new StringBuilder().append("balance :: ").append(amount).append(" : ").append(actualAmount).append(" : ").append(status).toString();
								if (!TextUtils.isEmpty(amount)) {
									Common.getInstance().setBalance(amount);
									Common.getInstance().setMaxTransfer(actualAmount);
									Common.getInstance().setLastUpdated("Last updated " + Utils.formatTime(new Date().getTime()));
								}

							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The redraw runs whenever BODY1 had current_balance, even if storing
							// the values failed. It is posted to the UI thread because this code
							// runs on the request thread.
							if (jsonObject != null && jsonObject.has("current_balance")) {

								new StringBuilder().append("balance 2 :: ").append(Common.getInstance().getBalance()).toString();
								SignUpActivity.getInstance().runOnUiThread(new Runnable() {

									@Override
									public void run() {

										if (balanceView != null) {
											if (!TextUtils.isEmpty(Common.getInstance().getBalance())) {
												balanceView.setText("RM" + " " + Common.getInstance().getBalance());
											} else {
												balanceView.setText(StringUtils.getString(R.string.welcome_balance));
											}
										}
									}
								});
							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Shutting down the connection manager frees the connections of the client
					// whether the request succeeded or failed.
					if (httpclient != null && httpclient.getConnectionManager() != null) {
						httpclient.getConnectionManager().shutdown();
					}
				}
			}

		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ending the screen clears the contactsChanged flag, stops the wait and drops the shared
		// instance.
		HalfPriceService.contactsChanged = false;
		stopWaiting();
		instance = null;
	}

	/**
	 * Cancelling the timer keeps its onFinish error dialog from appearing. The dialog field still
	 * holds the dismissed dialog afterwards.
	 */
	private void stopWaiting() {
		if (timer != null)
			timer.cancel();
		timer = null;
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		boolean hasEmail = false;
		String keepEmail = null;

		SignUpActivity.getInstance();
		// Reads the saved "EMAIL" preference, which falls back to the device account's email.
		// Null, "", "null" and "(null)" all count as no email.
		keepEmail = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail());
		if ((keepEmail == null) || (keepEmail.compareTo("") == 0) || (keepEmail.compareTo("null") == 0) || (keepEmail.compareTo("(null)") == 0)) {

			// With no saved email, the email in MyInfo is used and saved to the prefs. If MyInfo
			// is missing or has no email, hasEmail stays false and only the toast shows.
			if (Common.getInstance().getMyInfo() != null) {
				if (!(Common.getInstance().getMyInfo().getmEmail() == null || Common.getInstance().getMyInfo().getmEmail().equals("null") || Common.getInstance().getMyInfo().getmEmail()
						.equals(""))) {
					keepEmail = Common.getInstance().getMyInfo().getmEmail();
				}
				if ((keepEmail == null) || (keepEmail.compareTo("") == 0) || (keepEmail.compareTo("null") == 0) || (keepEmail.compareTo("(null)") == 0)) {
				} else {
					if ((keepEmail == null) || (keepEmail.compareTo("") == 0) || (keepEmail.compareTo("null") == 0) || (keepEmail.compareTo("(null)") == 0)) {
					} else {
						SignUpActivity.getInstance();
						Prefs.putString2("EMAIL", keepEmail);
						hasEmail = true;
					}
				}
			}
		} else {
			if ((keepEmail == null) || (keepEmail.compareTo("") == 0) || (keepEmail.compareTo("null") == 0) || (keepEmail.compareTo("(null)") == 0)) {
			} else {
				// A saved email replaces the MyInfo in Common with a new one that holds just that
				// email.
				MyInfo myInfo = new MyInfo();
				myInfo.setmEmail(keepEmail);
				Common.getInstance().setMyInfo(myInfo);
			}
			hasEmail = true;
		}
		if (hasEmail) {
			BottomSheet.Builder bottomSheet = new BottomSheet.Builder(SignUpActivity.getInstance());
			bottomSheet.title("Top-up Options");
			// Each choice stores its top-up kind in Common, then builds and shows a new dialog. It
			// does so only when the current dialog is not showing, so a double tap opens just one.
			bottomSheet.sheet(R.menu.my_list).listener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					switch (menuItem.getItemId()) {
					case R.id.voucher:
						if (!voucherDialog.isShowing()) {
							topUpType = voucherType;
							Common.getInstance().setTopUpType(topUpType);
							voucherDialog = new VoucherDialog(SignUpActivity.getInstance(), Common.getDialogHandler());
							voucherDialog.show();
						}
						break;

					case R.id.credit_card:
						if (!creditCardDialog.isShowing()) {
							topUpType = cardType;
							Common.getInstance().setTopUpType(topUpType);
							creditCardDialog = new CreditCardDialog(SignUpActivity.getInstance(), Common.getDialogHandler(), 5);
							creditCardDialog.show();
						}

						break;
					}
					return false;
				}
			});
			bottomSheet.show();
		} else {
			Toast.makeText(SignUpActivity.getInstance(), StringUtils.getString(R.string.error_no_email), Toast.LENGTH_SHORT).show();
		}
	}

}
