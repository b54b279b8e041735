/*
 * A fragment where the user picks a transfer amount and a recipient, confirms, and starts the
 * transfer. Both choices are saved in Prefs under keys read from string resources, so onCreateView
 * can restore them. The confirm button is enabled only while the amount and recipient texts are
 * non-empty. Confirming checks the network and SIP registration before a yes/no dialog is shown.
 * startTransfer shows a static progress dialog, runs a TransferNetworkTask on a new thread and
 * starts a 20-second static timer. The task and the timer share these statics, and whichever
 * finishes first ends with showResultDialog.
 */
package ph.privivex.nce.more;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.contacts.adapters.ContactSelectionCursorAdapter_;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.dialogs.AmountDialog;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Transfer view fragment
 * @see OptimizedFragment
 */
public class TransferView extends OptimizedFragment implements View.OnClickListener {
    String tag = TransferView.class.getSimpleName();
    /**
     * Resolved when the fragment is constructed, so the activity instance and its moreManager must
     * already exist by then.
     */
    private TopUpManagerFragment topUpManager = HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager;
    private double limit;
    /**
     * Static so TransferNetworkTask can cancel it without holding the timer; it is replaced on
     * every startTransfer.
     */
    public static CountDownTimer transferTimer;
    public static ProgressDialog progressDialog;
    /**
     * The keys are resolved once, when the class loads, from string resources.
     */
    public static String amountKey = StringUtils.getResString(R.string._credit_transfer_amount),
            recipientNameKey = StringUtils.getResString(R.string.recipient_name),
            recipientNumberKey = StringUtils.getResString(R.string.recipient_number);
    /**
     * Text for the timeout dialog. startTransfer resets it to null, and onFinish then falls back
     * to an invalid-number string.
     */
    public String message;
    private double balance;
    double amount;
    String recipientNumber;
    private CharSequence recipientName;
    /**
     * Set to the fragment whose view was created last; getInstance creates a bare fragment only if
     * none has been created yet.
     */
    private static TransferView instance = null;
    private Button clearButton, confirmButton;
    private TextView balanceText, limitText, recipientNumberText, recipientText, amountText, summaryText;
    private LinearLayout recipientLayout, transferLayout;
    private TransferRecipientDialog recipientDialog;
    private AmountDialog amountDialog;
    private FabButtonManager fabManager;
    public GenericDialog genericDialog;
    private ToolbarManager toolbarManager;
    public TransferView() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transfer, container, false);

        clearButton = (Button) view.findViewById(R.id.clear_button); /** Clear button */
        confirmButton = (Button) view.findViewById(R.id.confirm_button); /** Confirm button */
        balanceText = (TextView) view.findViewById(R.id.balance); /** Balance text */
        limitText = (TextView) view.findViewById(R.id.max_transfer_amount); /** Limit text */
        recipientNumberText = (TextView) view.findViewById(R.id.recipient_number_text); /** Recipient number text */
        summaryText = (TextView) view.findViewById(R.id.summary); /** Summary text */
        amountText = (TextView) view.findViewById(R.id.transfer_amount_text); /** Amount text */
        recipientText = (TextView) view.findViewById(R.id.recipient_text); /** Recipient text */
        recipientLayout = (LinearLayout) view.findViewById(R.id.recipient_layout); /** Recipient layout */
        transferLayout = (LinearLayout) view.findViewById(R.id.transfer_layout); /** Transfer layout */

        amountText.requestFocus();
        clearButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        amountText.setOnClickListener(this);
        recipientLayout.setOnClickListener(this);
        recipientText.setOnClickListener(this);
        transferLayout.setOnClickListener(this);
        confirmButton.setEnabled(false);
        HalfPriceAndroidClientActivity.getInstance();
        // "0" is the stored value for "no amount", so only a real saved amount is parsed back and
        // shown.
        if (!Prefs.getString(amountKey, "0").equals("0")) {
            HalfPriceAndroidClientActivity.getInstance();
            setAmount(Double.valueOf(Prefs.getString(amountKey, "0")));
        }
        HalfPriceAndroidClientActivity.getInstance();
        // A recipient is restored only when a name was saved; the number then comes from its own
        // key.
        if (!Prefs.getString(recipientNameKey, "").equals("")) {
            HalfPriceAndroidClientActivity.getInstance();
            String number = Prefs.getString(recipientNumberKey, "");
            HalfPriceAndroidClientActivity.getInstance();
            setRecipient(number, Prefs.getString(recipientNameKey, ""));
        }

        /** Initialize recipient dialog */
        recipientDialog = TransferRecipientDialog.getInstance() != null ? TransferRecipientDialog.getInstance() : new TransferRecipientDialog();

        /** Initialize amount dialog */
        amountDialog = AmountDialog.getInstance() != null ? AmountDialog.getInstance() : new AmountDialog();

        genericDialog = new GenericDialog();
        // Runs after every view is bound, because updateBalance writes to balanceText and
        // limitText.
        updateBalance(false); /** Update user's balance */
        fabManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        instance = this;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The floating action button is hidden each time this page resumes.
        fabManager.hideFabNow();
    }

    /**
     * update user's balance and re-set the texts if reset boolean is true
     * @param reset - boolean, Reset data
     */
    @SuppressLint("DefaultLocale")
    public final void updateBalance(boolean reset) {
        // An empty stored balance counts as 0. Any other value must parse as a double, or
        // Double.valueOf throws.
        balance = Double.valueOf(TextUtils.isEmpty(Common.getInstance().getBalance()) ? "0" : Common.getInstance().getBalance());
        // The limit is forced to 0 whenever the balance is empty, even if a limit string is
        // stored.
        limit = Double.valueOf(TextUtils.isEmpty(Common.getInstance().getBalance()) ? "0" : Common.getInstance().getTransferLimit());

        /** Check if limit is 0 */
        if (!TextUtils.isEmpty(Common.getInstance().getBalance()) && limit <= 0.0) {
            limitText.setTextColor(Color.RED);
            limit = 0.0;
        }

        if (!TextUtils.isEmpty(Common.getInstance().getBalance())) {
            // English locale forces a '.' decimal separator, so 12.5 is shown as "RM 12.50".
            balanceText.setText("RM " + String.format(Locale.ENGLISH, "%.2f", balance));
            limitText.setText("RM " + String.format(Locale.ENGLISH, "%.2f", limit));
        } else {
            balanceText.setText(VoopeeApplication.getAppContext().getString(R.string.error_occurred));
            limitText.setText(VoopeeApplication.getAppContext().getString(R.string.error_occurred));
        }

        // Reset clears the shown recipient and amount and zeroes amount, but leaves the Prefs
        // entries and the recipient fields unchanged.
        if (reset) {
            recipientText.setText("");
            amountText.setText("");
            recipientNumberText.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
            amount = 0.0;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        amount = 0.0d;
        // The amount and recipient are dropped with the fragment, while their Prefs copies remain.
        recipientName = recipientNumber = "";
    }

    @Override
    public void onClick(View v) {

        /** Clear button */
        if (v == clearButton) {
            // The keys are put back to the defaults onCreateView treats as empty, so nothing is
            // restored next time; the page then returns to the top-up main screen.
            HalfPriceAndroidClientActivity.getInstance();
            Prefs.putString(amountKey, "0");
            HalfPriceAndroidClientActivity.getInstance();
            Prefs.putString(recipientNameKey, "");
            HalfPriceAndroidClientActivity.getInstance();
            Prefs.putString(recipientNumberKey, "");
            amount = 0.0d;
            topUpManager.showMain();
        }
        /** Confirm button */
        else if (v == confirmButton) {
            // The confirmation dialog needs both a network connection and a registered SIP state.
            // Every other case falls through to the error dialog below.
            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                SipManager.getInstance().getHalfPriceService();
                if (Utils.isSipRegistered(HalfPriceService.getSipState())) {
                    GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                            .setDialogType(24);
                    // The title is static on GenericMaterialDialog, so it is cleared before each
                    // dialog is built.
                    GenericMaterialDialog.title = "";
                    dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.message_yes).toUpperCase();
                    // The message shows the amount to two decimals and the formatted recipient
                    // name, for example "12.50".
                    dialog.setNegativeText(R.string.message_no)
                            .setMessage(String.format(VoopeeApplication.getAppContext().getString(R.string.transfer_confirmation_message),
                                    String.format(Locale.ENGLISH, "%.2f", amount),
                                    StringUtils.formatName(recipientName)))
                            .show();
                    // Returning here keeps the network error dialog below from appearing as well.
                    return;
                }
            }
            /** No network or voice service not available */
            GenericMaterialDialog dialog = new GenericMaterialDialog(getActivity())
                    .setDialogType(11);
            GenericMaterialDialog.title = "";
            dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.message_ok).toUpperCase();
            // An empty negative text leaves a single OK button.
            dialog.negativeText = "";
            dialog.setMessage(VoopeeApplication.getAppContext().getString(R.string.transfer_error_network_message))
                    .show();
        }
        /** Amount text */
        else if (v == amountText) {
            /** if amount dialog is not active and is not attached, launch amount dialog */
            if (!amountDialog.active && !amountDialog.isAdded()) {
                amountDialog.active = true;
                // The amount dialog is capped at the current transfer limit.
                amountDialog.maxAmount = limit;
                /** Split the current amount into whole and decimal parts */
                String[] parts = String.valueOf(amount).replace(".", "-").split("-");
                amountDialog.wholePart = parts[0].equals("0") ? "" : parts[0];
                amountDialog.centsPart = parts[1].equals("0") ? "" : parts[1];
                amountDialog.show(getChildFragmentManager(), "amount-dialog");
            }
        }
        /** Recipient layout || recipient text */
        else if (v == recipientLayout || v == recipientText) {
            HalfPriceAndroidClientActivity.getInstance();
            // The saved number is used to preselect the current recipient in the contact list.
            String temp = Prefs.getString(recipientNumberKey, "");
            /** If recipient dialog is not showing and is not attached, launch recipient dialog */
            if (!recipientDialog.isShowing && !recipientDialog.isAdded()) {
                recipientDialog.isShowing = true;
                // Preselection happens only when a number is saved, a recipient is shown, and the
                // dialog's list and adapter already exist.
                if (!temp.equals("") && recipientText != null && !recipientText.getText().equals("")) {
                    /** Pass the saved recipient number to the contact list */
                    if (recipientDialog.getListView() != null && recipientDialog.sectionAdapter != null) {
                        ContactSelectionCursorAdapter_.addPending(temp);
                        recipientDialog.sectionAdapter.reloadContacts();
                    }
                }
                // isShowing was set to true before show, so repeated taps don't open it twice.
                recipientDialog.show(getChildFragmentManager(), "transfer-dialog");
            }
        }
        /** If transfer layout is clicked */
        else if (v == transferLayout) {
            HalfPriceAndroidClientActivity.getInstance().moreManager.openPage("Transfer");
        }
    }

    /**
     * get transfer recipient dialog
     * @return TransferRecipientDialog
     */
    public final TransferRecipientDialog getRecipientDialog() {
        // Falls back to the shared dialog instance when this fragment has not created its own.
        if (recipientDialog == null) {
            recipientDialog = TransferRecipientDialog.getInstance();
        }
        return recipientDialog;
    }

    /**
     * Set the amount value
     * @param amount - double, Amount value from the user
     */
    public final void setAmount(double amount) {
        // The amount is saved as double text, the same form onCreateView parses back with
        // Double.valueOf.
        HalfPriceAndroidClientActivity.getInstance();
        Prefs.putString(amountKey, String.valueOf(amount));
        this.amount = amount;
        // Zero shows an empty text, which keeps the confirm button disabled through
        // updateConfirmState.
        if (amount == 0.0)
            amountText.setText("");
        else
            amountText.setText("RM " + String.format(Locale.ENGLISH, "%.2f", amount));
        updateConfirmState();
        setButtonColor(false);
    }

    /**
     * Set the recipient number and name
     * @param number - String, Recipient's number
     * @param name - String, Recipient's name
     */
    public final void setRecipient(String number, CharSequence name) {
        HalfPriceAndroidClientActivity.getInstance();
        // name must be non-null, since toString is called on it.
        Prefs.putString(recipientNameKey, name.toString());
        HalfPriceAndroidClientActivity.getInstance();
        Prefs.putString(recipientNumberKey, number);
        recipientName = name;
        recipientNumber = number;
        recipientText.setText(StringUtils.formatName(name));
        // The number line, hidden by reset, is shown again with the new number.
        recipientNumberText.setVisibility(View.VISIBLE);
        recipientNumberText.setText(number);
        updateConfirmState();
        setButtonColor(false);
    }

    /**
     * Sets the primary background only when a recipient name is set, the amount is above 0 and
     * isClearAll is false; no branch here sets any other background.
     */
    public final void setButtonColor(boolean isClearAll) {
        /** if recipient name is set and amount is greater than 0, set button color to primary color */
            if (recipientName != null && !recipientName.equals("") &&
                    amount > 0.0 && !isClearAll) {
                confirmButton.setBackgroundResource(R.drawable.rounded_button_primary);
            }
        }

    /**
     * Returns the fragment whose view was created last, or a new one with no view if none was.
     */
    public static TransferView getInstance() {
        if (instance == null)
            instance = new TransferView();

        return instance;
    }

    /**
     * Show different results dialog at Transfer depends on the status from performing transfer task
     * @param dialogMessage - String, Message to show on dialog
     * @param isError - boolean, Check if error occurred
     */
    public final void showResultDialog(final String dialogMessage, final boolean isError) {
        // Posted to the UI thread because it is called from the transfer thread and from the
        // timer.
        HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (genericDialog == null)
                    genericDialog = new GenericDialog();

                // Nothing is shown while a GenericDialog is open. Success uses dialog type 23 and
                // errors type 100, each with only an OK button.
                if (!GenericDialog.isShowing()) {
                    if (!isError) {
                        GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                .setDialogType(23);
                        GenericMaterialDialog.title = "";
                        dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.message_ok).toUpperCase();
                        dialog.negativeText = "";
                        dialog.setMessage(dialogMessage).show();
                    } else {
                        GenericMaterialDialog dialog = new GenericMaterialDialog(HalfPriceAndroidClientActivity.getInstance())
                                .setDialogType(100);
                        GenericMaterialDialog.title = "";
                        dialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.message_ok).toUpperCase();
                        dialog.negativeText = "";
                        dialog.setMessage(dialogMessage).show();
                    }
                }
            }
        });
    }

    /** Cancel the transfer: the balance is read again and the entered recipient and amount are cleared */
    public final void cancel() {
        updateBalance(true);
    }

    /** Start the task to transfer credits to a recipient */
    public final void startTransfer() {

            /** Dismiss any showing alerts. */
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Clears any earlier timeout text, so the fallback applies unless something sets a
            // message during this transfer.
            setMessage2(null);
            // Indeterminate and not cancelable, so only the task or the timer can close it.
            progressDialog = ProgressDialog.show(HalfPriceAndroidClientActivity.getInstance(), "", VoopeeApplication.getAppContext().getString(R.string._transfer_progress_dialog_message), true,
                    false, null);

            /** Start the network request in a separate thread. */
            new Thread(new TransferNetworkTask(this)).start();

            /** Start a timer to check if application timeouts  */
            transferTimer = new CountDownTimer((long) (20 * 1000), 1000) {
                @Override
                public final void onTick(long ms) {
                }

                @Override
                public final void onFinish() {
                    progressDialog.dismiss();
                    String transferFailMessage;
                    // The timeout dialog uses message when it is set, and an invalid-number string
                    // otherwise.
                    if (message != null)
                        transferFailMessage = message;
                    else
                        transferFailMessage = StringUtils.getResString(R.string._error_invalid_mobile_number);
                    showResultDialog(transferFailMessage, true);
                }
            };
            transferTimer.start();

    }

    /** update the confirm state (enabled / Disabled) */
    private void updateConfirmState() {
        // Confirm is enabled only while both texts are non-empty, so an amount of 0, which
        // setAmount shows as "", keeps it disabled.
        if (recipientText.getText().equals("") || amountText.getText().equals("")) {
            summaryText.setVisibility(View.GONE);
            confirmButton.setEnabled(false);
        } else {
            summaryText.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
        }
    }

    /**
     * Set the message to show on the result dialog when the transfer times out.
     * @param message - String, message to display on dialog
     */
    public final void setMessage2(String message) {
        this.message = message;
    }
}
