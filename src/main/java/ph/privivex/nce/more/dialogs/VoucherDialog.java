/*
 * Shows a full-screen, untitled dialog that takes a voucher code and submits it. The dialog is its
 * own text watcher from onCreate until onStop, so the submit button is enabled only while the
 * input holds text. On submit it needs both a network connection and a connected SIP state from
 * the shared service. It then looks for an email, first in preferences and then in the user info
 * held by Common. The code is sent only once an email is accepted; without one a notice dialog is
 * shown instead. Back, cancel and a successful submit all hide the shared panel, set the current
 * panel to "Congratulations" and dismiss the dialog.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class VoucherDialog extends OptimizedDialog implements TextWatcher, View.OnClickListener {

    private Context context;
    private int dialogMode;
    private InputMethodManager inputMethodManager;

    private LinearLayout voucherLayout;

    private EditText voucherCodeInput;

    private Button submitButton;
    private Button cancelButton;

    public VoucherDialog(final Context context,
                         final int dialogMode) {

        super(context, dialogMode);
        this.context = context;
        this.dialogMode = 5;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The title feature has to be requested before super.onCreate and setContentView, because
        // Android rejects window features once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.voucher_dialog);
        // The keyboard service is kept so that onClick can hide the soft keyboard on any button
        // press.
        inputMethodManager = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        voucherLayout = (LinearLayout) findViewById(R.id.sub_layout_congrats_voucher);
        voucherCodeInput = (EditText) findViewById(R.id.voucher_code);
        submitButton = (Button) findViewById(R.id.bt_voucher_submit);
        cancelButton = (Button) findViewById(R.id.bt_voucher_cancel);

        voucherCodeInput.addTextChangedListener(this);

        // This sets the button's first state in the same way onTextChanged does later, but it
        // tests the untrimmed text, whereas onTextChanged trims it.
        if (!TextUtils
                .isEmpty(voucherCodeInput.getText()
                        .toString())) {
            submitButton.setTextColor(
                    VoopeeApplication.getAppContext().getResources().getColor(R.color.she_male));
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(
                    VoopeeApplication.getAppContext().getResources().getColor(R.color.he_male));
        }

        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        voucherCodeInput.removeTextChangedListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Common.getInstance().setPanelVisibility(View.GONE);
        Common.getInstance()
                .setCurrentPanel("Congratulations");
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // The text is trimmed before its length is checked. For example, "  " trims to length 0
        // and disables the button, while " A1" trims to "A1" and enables it.
        if (s.toString().trim().length() > 0) {
            submitButton.setTextColor(
                    VoopeeApplication.getAppContext().getResources().getColor(R.color.she_male));
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
            submitButton.setTextColor(
                    VoopeeApplication.getAppContext().getResources().getColor(R.color.he_male));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void onClick(View v) {

        boolean haveInternet = false;
        boolean hasEmail = false;
        // The keyboard is hidden before the click is handled, whichever button was pressed.
        inputMethodManager.hideSoftInputFromWindow(voucherCodeInput.getWindowToken(), 0);
        if (v == submitButton) {

            // Both conditions must be true: the device reports an available network, and the SIP
            // state from the shared service counts as connected. If either fails, a check-network
            // snackbar is shown instead.
            haveInternet = ((NetworkUtils.isNetworkAvailable(
                    VoopeeApplication.getAppContext())) &&
                    (Utils.isConnected(
                            SipManager.getInstance().getHalfPriceService()
                                    .getSipState())));
            if (haveInternet) {
                // This reads the stored EMAIL preference, passing the account email as the second
                // argument.
                String emailFromPrefs = Prefs.getString2("EMAIL", AccountsUtils.getAccountEmail()); //get email from the preferences

                // A null value, an empty string and the literal text "null" all count as no stored
                // email. Only in that case is the shared user info consulted.
                if (emailFromPrefs == null || emailFromPrefs.compareTo(
                        "") == 0 || emailFromPrefs.compareTo("null") == 0) {
                    // When Common holds no user info, hasEmail stays false and the notice dialog
                    // path is taken.
                    if (Common.getInstance().getMyInfo() != null) {
                        if (Common.getInstance().getMyInfo().getmEmail() != null
                                && !Common.getInstance().getMyInfo().getmEmail().equals("null")
                                && !Common.getInstance().getMyInfo().getmEmail().equals("")) {
                            // The user info's email is used only if it is neither null, "null" nor
                            // empty.
                            emailFromPrefs = Common.getInstance().getMyInfo().getmEmail();
                        }
                        // The literal "(null)" is also rejected here. If the user info supplied
                        // nothing usable, hasEmail stays false.
                        if (emailFromPrefs != null && (emailFromPrefs.compareTo("") != 0 && emailFromPrefs.compareTo("null") != 0 && emailFromPrefs.compareTo("(null)") != 0)) {
                            if (emailFromPrefs != null && (emailFromPrefs.compareTo("") != 0 && emailFromPrefs.compareTo("null") != 0 && emailFromPrefs.compareTo("(null)") != 0)) {
                                // The accepted email is written back to preferences, so the next
                                // submit finds it there and skips this lookup.
                                Prefs.putString2("EMAIL", emailFromPrefs);
                                hasEmail = true;
                            } else {
                                hasEmail = true;
                            }
                        }
                    }
                } else {

                    // A usable stored email is published through Common as a new MyInfo holding
                    // only that email, which replaces any user info already there.
                    if (emailFromPrefs != null && (emailFromPrefs.compareTo("") != 0 && emailFromPrefs.compareTo("null") != 0 && emailFromPrefs.compareTo("(null)") != 0)) {
                        MyInfo myInfo = new MyInfo();
                        myInfo.setmEmail(emailFromPrefs);
                        Common.getInstance().setMyInfo(myInfo);
                    }
                    // This branch always proceeds. It does so even when the stored value is
                    // "(null)", which the check above rejects for publishing.
                    hasEmail = true;
                }

                boolean process = hasEmail;

                if (process) {
                    // The untrimmed input text is sent as the voucher code. The cast on the
                    // following line requires the dialog's context to be a SignUpActivity.
                    HalfPriceService.sendVoucher(voucherCodeInput.getText().toString());
                    Common.getInstance().setPanelVisibility(View.GONE);
                    Common.getInstance()
                            .setCurrentPanel("Congratulations");
                    ((SignUpActivity) context).congratulationsFragment.startWaiting();
                    dismiss();
                } else {
                    // A notice is built for the no-email case. It is shown only when dialogMode is
                    // 4 or 5; any other value shows nothing.
                    String body = StringUtils
                            .getString(R.string.msg_subscribe_verification_dialog_host_activity);
                    String title = StringUtils.getString(R.string.title_notice);

                    if (dialogMode == 4) {

                        PopUpMaterialDialog lMaterialDialog = new PopUpMaterialDialog(this.context).setStyle(8);
                        lMaterialDialog.positiveText = (StringUtils.getString(R.string.continue_));
                        lMaterialDialog.negativeText = (StringUtils.getString(R.string.cancel));
                        lMaterialDialog.setTitle(title).setMessage(body)
                                .show();
                    } else if (dialogMode == 5) {

                        PopUpMaterialDialog lMaterialDialog = new PopUpMaterialDialog(this.context).setStyle(8);
                        lMaterialDialog.positiveText = (StringUtils.getString(R.string.continue_));
                        lMaterialDialog.negativeText = (StringUtils.getString(R.string.cancel));

                        lMaterialDialog.setTitle(title).setMessage(body)
                                .show();
                    }
                }
            } else {
                // The snackbar is anchored on the submit button, so it appears inside this dialog.
                SnackBarManager.showMessage(submitButton,
                        R.string.error_msg_checknetworkplease);
            }
        } else if (v == cancelButton) {
            Common.getInstance().setPanelVisibility(View.GONE);
            Common.getInstance().setCurrentPanel(
                    "Congratulations");

            dismiss();
        }
    }
}
