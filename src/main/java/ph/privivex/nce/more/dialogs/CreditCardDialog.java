/*
 * Shows a full-screen dialog where the user picks a top-up amount on a scrolling picker and
 * submits a card top-up. Submit requires an available network and a registered SIP state, then
 * looks up an email in the preferences or in the stored MyInfo. With an email it calls
 * submitPayment; without one, modes 4 and 5 show a no-email popup. submitPayment puts the name,
 * email, amount, card reference and option into a CardDetails and sends it through
 * HalfPriceService, then shows a progress dialog and a 15-second countdown that ends in a timeout
 * dialog. The countdown and the submitted fields are static and so shared across instances; back,
 * stop and the progress cancel listener all stop the countdown.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.topup.CardDetails;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class CreditCardDialog extends OptimizedDialog implements View.OnClickListener,
        NumberPickerView.OnValueChangeListener, NumberPickerView.OnValueChangeListenerInScrolling {
    /**
     * Last values gathered by submitPayment. Being static, they are shared by every instance until
     * onBackPressed resets them.
     */
    private static int cardOption;
    private static String firstName = "";
    private static String lastName = "";
    private static String cardRef = "";
    private static String selectedAmount = "";
    private static String email = "";
    private static String extraInfo = "";
    private HalfPriceService halfPriceService;

    /**
     * When no email is found, only modes 4 and 5 show a popup; any other mode does nothing on
     * submit.
     */
    private int mode;
    private Context context;

    /**
     * Static so the static cancelCountDown can reach it without an instance. submitPayment cancels
     * any earlier timer first, so one countdown runs at a time.
     */
    private static CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    private LinearLayout rootLayout;
    private NumberPickerView amountPicker;
    private Button submitButton;
    private Button backButton;
    private String[] amountValues;
    /**
     * Set to null in the constructor; the progress cancel listener uses it only when it is
     * non-null.
     */
    private TopUpManagerFragment topUpFragment;
    public CreditCardDialog(Context context, int themeResId, int mode) {
        super(context, themeResId);
        this.context = context;
        this.mode = mode;
        this.topUpFragment = null;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.amount_selector_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Inflates the layout again if the root view is missing, so the lookups below can find
        // their views.
        if (findViewById(R.id.amount_selector_root_layout) == null)
            setContentView(R.layout.amount_selector_layout);

        halfPriceService = SipManager.getInstance().getHalfPriceService();
        rootLayout = (LinearLayout) findViewById(R.id.amount_selector_root_layout);
        amountPicker = (NumberPickerView) findViewById(R.id.amount_picker);

        amountPicker.refreshByNewDisplayedValues(
                new String[] { "" }
        );

        amountPicker.setDividerColor(Common.getInstance().getThemeColor());
        amountPicker.setSelectedTextColor(Common.getInstance().getThemeColor());

        amountPicker.setOnValueChangeListenerInScrolling(this);
        amountPicker.setOnValueChangedListener(this);

        submitButton = (Button) findViewById(R.id.cc_submit_button);
        backButton = (Button) findViewById(R.id.cc_back_button);

        submitButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // The amounts come from a resource array. setValue(2) selects the third entry when the
        // picker's minimum is 0.
        amountValues = context.getResources().getStringArray(R.array.arraylist_top_up_amounts);
        amountPicker.refreshByNewDisplayedValues(amountValues);
        amountPicker.setValue(2);
    }

    /**
     * Cancels the dialog, stops the countdown and the progress dialog, and in sign-up sets screen
     * 8 and the Congratulations title. It then clears the static top-up fields so the next submit
     * starts empty.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        cancelCountDown();
        dismissProgress();

        if (context instanceof SignUpActivity) {
            Common.getInstance().setScreen(8);
            Common.getInstance().setScreenTitle("Congratulations");
        }
        dismiss();

        //RESET
        this.firstName = "";
        this.lastName = "";
        this.cardRef = "";
        this.selectedAmount = "";
        this.email = "";
        this.extraInfo = "";
        this.cardOption = 0;
    }

    @Override
    public void onClick(View view) {
        Common.getInstance();
        // Every click hands the context to Common when it is a SignUpActivity.
        if (context instanceof SignUpActivity)
            Common.setActivity((SignUpActivity) context);
        if (view == submitButton) {

            // Submitting needs both an available network and a SIP state that Utils.isRegistered
            // accepts; otherwise a snack bar reports no server connection.
            SipManagerState state = HalfPriceService.getSipState();
            boolean isSipRegistered = NetworkUtils.isNetworkAvailable(
                    VoopeeApplication.getAppContext()) && Utils.isRegistered(state);

            if (isSipRegistered) {
                boolean hasEmail = false;

                // Defaults to the account email. The values null, "", "null" and "(null)" all
                // count as missing.
                String email = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail());

                //IS EMAIL EMPTY?
                if (email == null || email.compareTo("") == 0
                        || email.compareTo("null") == 0 || email.compareTo("(null)") == 0) {

                    //NULL == SIGNUP
                    if (Common.getInstance().getMyInfo() == null) {
                        // No MyInfo means no email can be found, so submit falls through to the
                        // popup.
                        hasEmail = false;
                    }

                    //NOT NULL == SIGN IN
                    else {
                        // "(null)" passes this check, but the check below rejects it.
                        if (Common.getInstance().getMyInfo().getmEmail() != null
                                && !Common.getInstance().getMyInfo().getmEmail().equals("null")
                                && !Common.getInstance().getMyInfo().getmEmail().equals("")) {
                            email = Common.getInstance().getMyInfo().getmEmail();
                        }

                        if (email == null || email.compareTo("") == 0 || email.compareTo("null") == 0
                                || email.compareTo("(null)") == 0) {
                            hasEmail = false;
                        } else {
                            if (email != null && email.compareTo("") != 0
                                    && email.compareTo("null") != 0 && email.compareTo("(null)") != 0) {
                                // Saves the MyInfo email under EMAIL, where submitPayment later
                                // reads it.
                                Prefs.putString2("EMAIL", email);
                                hasEmail = true;
                            } else {
                                hasEmail = true;
                            }
                        }

                    }
                } else {
                    // A preference email replaces MyInfo with a new object holding only that
                    // email.
                    hasEmail = true;
                    if (email != null && email.compareTo("") != 0
                            && email.compareTo("null") != 0 && email.compareTo("(null)") != 0) {
                        MyInfo myInfo = new MyInfo();
                        myInfo.setmEmail(email);
                        Common.getInstance().setMyInfo(myInfo);
                    }
                }

                // Both popups use listener code 8, with the invite button text as the positive
                // action.
                if (hasEmail) submitPayment();
                else {
                    String noEmailMessage = StringUtils.getString(R.string.no_email);
                    String title = StringUtils.getString(R.string.not_now2);

                    if (mode == 4) {
                        PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(context)
                                .setListenerCode(8);
                        popUpDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.invite_alert_button);
                        popUpDialog.setDefaultCancelText()
                                .setTitle(title)
                                .setMessage(noEmailMessage)
                                .show();
                    } else if (mode == 5) {
                        PopUpMaterialDialog popUpDialog = new PopUpMaterialDialog(context)
                                .setListenerCode(8);
                        popUpDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.invite_alert_button);
                        popUpDialog.setDefaultCancelText()
                                .setTitle(title)
                                .setMessage(noEmailMessage)
                                .show();
                    }
                }
            } else
                SnackBarManager.show(rootLayout, R.string.not_connected_to_server);
        } else if (view == backButton) {
            // Back does the same cleanup as the system back key.
            onBackPressed();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Cancelling here stops the timeout dialog from appearing after the dialog is stopped; the
        // dialog itself is dismissed too.
        cancelCountDown();
        dismissProgress();

        dismiss();
    }

    /**
     * Reads FNAME and LNAME with a null default. A missing name joins as the text "null" in
     * cardDetails.name.
     */
    public final void submitPayment() {
        HalfPriceAndroidClientActivity.getInstance();
        firstName = Prefs.getString2("FNAME",null);
        HalfPriceAndroidClientActivity.getInstance();
        lastName = Prefs.getString2("LNAME",null);
        HalfPriceAndroidClientActivity.getInstance();
        email = Prefs.getString2("EMAIL",
                AccountsUtils.getAccountEmail());
        // The text of the picker's current entry, not its index.
        selectedAmount = amountPicker.getContentByCurrValue();
        cardRef = Common.getInstance().getCardReference();
        cardOption = Common.getInstance().getCardOption();

        halfPriceService = SipManager.getInstance().getHalfPriceService();
        // Any context other than HalfPriceAndroidClientActivity is passed on as SignUpActivity.
        Class activityClass = context instanceof HalfPriceAndroidClientActivity ?
                HalfPriceAndroidClientActivity.class : SignUpActivity.class;

        new StringBuilder("email :: ").append(email);
        new StringBuilder("amount :: ").append(selectedAmount);
        CardDetails cardDetails = new CardDetails();
        cardDetails.name = firstName + " " + lastName;
        // Strips the "RM " prefix and adds cents; for example, an entry "RM 50" is sent as
        // "50.00".
        cardDetails.amount = selectedAmount.replace("RM ", "") + ".00";
        cardDetails.email = email;
        cardDetails.reference = cardRef;
        cardDetails.cardOption = cardOption;
        halfPriceService.sendCardTopUp(
                cardDetails,
                activityClass);

        // The Congratulations screen state is set right after sending, before any result arrives.
        Common.getInstance().setScreen(8);
        Common.getInstance().setScreenTitle("Congratulations");

        progressDialog = ProgressDialog.show(context, "", VoopeeApplication.getAppContext().getString(R.string.progress));
        // Not cancelable by the user, so the cancel listener runs only if cancel() is called in
        // code. There, the field is replaced by the web view's progress dialog, which is then
        // dismissed.
        progressDialog.setCancelable(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelCountDown();
                if (topUpFragment != null){
                    progressDialog = topUpFragment.creditCardWebView.progressDialog;
                    if (progressDialog != null) progressDialog.dismiss();
                }
            }
        });
        // Stops any earlier countdown. The new one lasts 15000 ms with a tick every 1000 ms.
        cancelCountDown();
        (countDownTimer = new CountDownTimer(15000, 1000) {
            @Override
            public final void onFinish() {
                // Clears the static GenericMaterialDialog.title, which is shared by all such
                // dialogs, before showing the type-15 timeout dialog.
                dismissProgress();
                //Show timeout dialog
                final GenericMaterialDialog mAlertDialog = new GenericMaterialDialog(context)
                        .setDialogType(15);
                GenericMaterialDialog.title = "";
                mAlertDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.voopee_alert_button);
                mAlertDialog.setNegativeTextRes(R.string.skype_out_call_cancel_text)
                        .setMessage(VoopeeApplication.getAppContext().getString((R.string.topup_timedout)))
                        .show();
            }

            @Override
            public final void onTick(long millisUntilFinished) {
                new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                // Shows a new progress dialog on a tick if the field was left null.
                if (progressDialog == null){
                    progressDialog = ProgressDialog.show(context, "", VoopeeApplication.getAppContext().getString(R.string.progress));
                }
            }
        }).start();
    }

    /**
     * The reference is kept, so later calls dismiss the same dialog again.
     */
    public final void dismissProgress() {
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Sets the field to null so later calls do nothing until a new countdown starts.
     */
    public static void cancelCountDown() {
        if (countDownTimer != null)
            countDownTimer.cancel();

        countDownTimer = null;
    }

    @Override
    public final void onValueChange(NumberPickerView view, int value) {
        // Re-applies the amount list and restores the chosen value after every change.
        view.refreshByNewDisplayedValues(amountValues);
        view.setValue(value);
    }
}
