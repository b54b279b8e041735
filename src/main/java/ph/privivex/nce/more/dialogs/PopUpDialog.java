/*
 * A general popup with a title, an optional details line, an icon and up to three buttons, whose
 * layout and click actions are chosen by the integer screen. The constructor stores the message,
 * details and manager and sets screen to 0. onCreate sets button labels and visibility for the
 * screen, onStart sizes the window, and onClick routes the button press to a screen-specific
 * action. Actions that go through moreManager or topUpFragment run when either one is set;
 * otherwise only the sign-up screens 8 and 9 have actions. The secondary and tertiary buttons
 * close the dialog, and on screen 9 they also finish activities.
 */
package ph.privivex.nce.more.dialogs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.minimize.WhenImInMyCountryViewTemp;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.SignUpGenericActivity;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

public class PopUpDialog extends Dialog implements View.OnClickListener {
    private Button primaryButton;
    private Button secondaryButton;
    private TextView titleText;
    private TextView messageText;
    private ImageView iconView;
    private HalfPriceAndroidClientActivity mainActivity;
    private Activity activity;
    private int screen = 0;
    private MoreManager moreManager = null;
    private String text = "";
    private TopUpManagerFragment topUpFragment = null;
    private static SignUpActivity signUpActivity;
    private Button tertiaryButton;
    private final String message;
    private String details;
    private CreditCardDialog creditCardDialog = null;
    private VoucherDialog voucherDialog = null;

    public PopUpDialog(Context context, String message, MoreManager moreManager, String details) {
        super(context, Common.getDialogTheme());

        // The context must be the main client activity, or this cast throws ClassCastException.
        this.mainActivity = (HalfPriceAndroidClientActivity) context;
        this.message = message;
        this.screen = 0;
        this.moreManager = moreManager;
        this.details = details;
    }

    @TargetApi(14)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_layout);

        titleText = (TextView) findViewById(R.id.dialog_title);
        primaryButton = (Button) findViewById(R.id.dialog_confirm_button);
        secondaryButton = (Button) findViewById(R.id.dialog_cancel_button);
        tertiaryButton = (Button) findViewById(R.id.dialog_facebook_button);
        messageText = (TextView) findViewById(R.id.dialog_easter_egg_details);
        iconView = (ImageView) findViewById(R.id.iconimage);
        // The details text starts hidden, and only screens 0 and 8 make it visible.
        messageText.setVisibility(View.GONE);

        titleText.setText(message);
        new StringBuilder().append("screenToGo::").append(this.screen).toString();
        if (this.screen == 0) {
            primaryButton.setText(StringUtils.getString(R.string.button_ok));
            secondaryButton.setText(StringUtils.getString(R.string.cancel_btn));
            tertiaryButton.setVisibility(View.GONE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(details);
            // details must be non-null here, because equals is called on it. When it matches
            // error_hibernate_multiple, the tertiary Close button replaces the OK and Cancel pair.
            if (details.equals(StringUtils.getString(R.string.error_hibernate_multiple))) {
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                tertiaryButton.setVisibility(View.VISIBLE);
                tertiaryButton.setText(StringUtils.getString(R.string.close_button));
            } else {
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
            }

            // The icon appears only if the title contains the easter-egg title text or the details
            // contain the easter-egg details text.
            if (message.contains(StringUtils.getString(R.string.dialog_easter_egg_title)) || details.contains(StringUtils.getString(R.string.dialog_easter_egg_details))) {
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        } else if (this.screen == 1) {
            primaryButton.setText(StringUtils.getString(R.string.button_okay));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 2) {

            tertiaryButton.setText(StringUtils.getString(R.string.update_google_play));
            // getLayoutParams returns the primary button's own params object, so setting margins
            // here also changes the primary button's params. The vertical margins come from the
            // primary button's current top and bottom positions.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) primaryButton.getLayoutParams();
            params.setMargins(40, primaryButton.getTop(), 40, primaryButton.getBottom());
            tertiaryButton.setLayoutParams(params);
            tertiaryButton.setVisibility(View.VISIBLE);

            secondaryButton.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);

            iconView.setVisibility(View.GONE);
        } else if (this.screen == 3) {
            primaryButton.setText(StringUtils.getString(R.string.button_okay));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 4) {
            primaryButton.setText(StringUtils.getString(R.string.button_okay));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 5) {
            primaryButton.setText(StringUtils.getString(R.string.button_cancel));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 6) {
            primaryButton.setText(StringUtils.getString(R.string.top_up_send_voucher));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 7) {
            primaryButton.setText(StringUtils.getString(R.string.get_balance));
            iconView.setVisibility(View.GONE);
            tertiaryButton.setVisibility(View.GONE);
        } else if (this.screen == 8) {
            primaryButton.setText(StringUtils.getString(R.string.button_ok));
            secondaryButton.setText(StringUtils.getString(R.string.close_button));
            tertiaryButton.setVisibility(View.GONE);
            iconView.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(details);
            if (details.equals(StringUtils.getString(R.string.error_hibernate_multiple))) {
                primaryButton.setVisibility(View.GONE);
                secondaryButton.setVisibility(View.GONE);
                tertiaryButton.setVisibility(View.VISIBLE);
                tertiaryButton.setText(StringUtils.getString(R.string.close_button));
            } else {
                primaryButton.setVisibility(View.VISIBLE);
                secondaryButton.setVisibility(View.VISIBLE);
            }
        } else if (this.screen == 9) {
            primaryButton.setText(StringUtils.getString(R.string.back_sign_up));
            secondaryButton.setText(StringUtils.getString(R.string.update_google_play));
            tertiaryButton.setVisibility(View.GONE);
            iconView.setVisibility(View.GONE);
        }

        // All three buttons share this listener, and onClick tells them apart by object identity.
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        tertiaryButton.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sizing is done in onStart rather than onCreate, so the dim, width and soft-input mode
        // are applied again each time the dialog starts.
        this.getWindow().setDimAmount(0.3F);
        int width = Utils.toDp(268);
        this.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onClick(View view) {
        // The primary button always takes this branch. The tertiary button takes it only outside
        // screens 0 and 8, because there it is the Close button for the hibernate message. On
        // those screens it falls through to the cancel branch instead.
        if (view == this.primaryButton || this.screen != 0 && this.screen != 8 && view == this.tertiaryButton) {
            // Each case assumes the object it uses is set: cases 0, 1, 3 and 4 use moreManager,
            // and case 6 uses topUpFragment.
            if (this.moreManager != null || this.topUpFragment != null) {
                switch (this.screen) {
                    case 0:
                        // Case 0 resets preferences and returns to the More page when the main
                        // activity is present, then always opens My Info.
                        if (mainActivity != null) {
                            HalfPriceAndroidClientActivity.resetPreferences();
                            mainActivity.showMorePage();
                        }
                        this.moreManager.showMyInfo();
                        break;
                    case 1:
                        this.moreManager.showMinimize();
                        if (this.moreManager.minimizeManager != null) {
                            // The reload flag is set before reload() is called.
                            WhenImInMyCountryViewTemp.sReloadRequired = true;
                            this.moreManager.minimizeManager.reload();
                        }
                        break;
                    case 3:
                        this.moreManager.showMinimize();
                        this.moreManager.minimizeManager.clearSelections();
                        this.moreManager.minimizeManager.selector.select(1);
                        break;
                    case 4:
                        this.moreManager.showMinimize();
                        this.moreManager.minimizeManager.clearSelections();
                        this.moreManager.minimizeManager.resetState();
                        // Case 4 passes the text field, which is empty by default, as the
                        // selection text before selecting item 4.
                        this.moreManager.minimizeManager.selector.selection.text = text;
                        this.moreManager.minimizeManager.selector.select(4);
                        break;
                    case 5:
                        MoreManager.requestBalanceBySms();
                        break;
                    case 6: {
                        HalfPriceService service = null;
                        // Case 6 creates a fresh VoucherView and reads the static voucherCode. It
                        // then SMSes "VOUCHER;" plus that code to the default out-of-band number,
                        // so code 1234 is sent as "VOUCHER;1234". The sent and delivered
                        // broadcasts are built with the service context, which stays null unless
                        // the view's activity is the main activity.
                        this.topUpFragment.voucherView = new VoucherView();
                        VoucherView voucherView = this.topUpFragment.voucherView;
                        if (voucherView.activity instanceof HalfPriceAndroidClientActivity) {
                            service = SipManager.getInstance().getHalfPriceService();
                        }
                        new StringBuilder("Send Voucher Top Up. Voucher Num --> ").append(VoucherView.voucherCode);
                        String voucherNumber = VoucherView.voucherCode;
                        PendingIntent sentIntent = PendingIntent.getBroadcast(service, 0, new Intent("SMS_SENT"), 0);
                        PendingIntent deliveredIntent = PendingIntent.getBroadcast(service, 0, new Intent("SMS_DELIVERED"), 0);
                        SmsManager smsManager = SmsManager.getDefault();
                        String smsText = "VOUCHER;" + voucherNumber;
                        // A send failure is only printed, and onVoucherSent below still runs.
                        try {
                            smsManager.sendTextMessage(SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER, null, smsText, sentIntent, deliveredIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        voucherView.listener.onVoucherSent();
                        break;
                    }
                    case 7:
                        MoreManager.requestBalanceBySms();
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.screen) {
                    case 8:
                        // The static signUpActivity is filled lazily from
                        // SignUpActivity.getInstance() and is shared by all instances of this
                        // dialog.
                        if (signUpActivity == null) {
                            signUpActivity = SignUpActivity.getInstance();
                        }
                        // Account state 4 is stored before SignUpActivity is restarted in a new
                        // task.
                        Common.getSettings().setAccountState(4);
                        Intent retry = new Intent(signUpActivity, SignUpActivity.class);
                        retry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        signUpActivity.startActivity(retry);
                        break;
                    case 9:
                        // The account status is marked Blacklisted before the generic sign-up
                        // screen is opened in a new task.
                        Common.getSettings().setAccountStatus("Blacklisted");
                        Intent mIntent = new Intent(VoopeeApplication.getAppContext(), SignUpGenericActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(mIntent);
                        break;
                    default:
                        break;
                }
            }
        } else if (view == this.secondaryButton || view == this.tertiaryButton) {
            // On screen 9, the main activity (if any) and this activity are finished, then the
            // method returns early, skipping cancel.
            if (this.screen == 9) {
                if (HalfPriceAndroidClientActivity.getInstance() != null) HalfPriceAndroidClientActivity.getInstance().finish();
                this.activity.finish();
                this.dismiss();
                return;
            }
            // cancel() is used instead of a plain dismiss so that any registered cancel listener
            // runs as well.
            this.cancel();
        }
        this.dismiss();
    }
}
