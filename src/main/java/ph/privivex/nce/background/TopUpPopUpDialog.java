/*
 * Shows a small dialog-styled activity with a message from the launching intent, and acts on the
 * answer according to the top_up extra. The message text picks the layout: a confirm prompt gets
 * yes and no buttons, any other message a single dismiss button, and an invalid-voucher message
 * also shows a warning icon. With flag 0, a positive click or back press resumes waiting in the
 * sign-up congratulations fragment. With flag 1, a click selects tab 5 and sub-tab 4 in Common,
 * while a back press may refresh the top-up manager. Every exit sets the static closed flag before
 * finishing.
 */
package ph.privivex.nce.background;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

public class TopUpPopUpDialog extends NCEBaseActivity implements OnClickListener {

    /**
     * Set to true whenever this dialog closes, by button or back press; nothing in this class sets
     * it back to false.
     */
    public static boolean closed = false;

    private String message;

    private TextView messageView;
    private Button primaryButton;
    private Button secondaryButton;
    private Button dismissButton;
    private ImageView warningIcon;
    /**
     * Stays 0 when the extra is missing. Only 0 and 1 trigger extra work in onClick and
     * onBackPressed.
     */
    private int topUpFlag = 0;

    private HalfPriceService halfPriceService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView, because Android throws if a window feature is requested
        // after the content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);


        ThemeUtils.applyTheme(this);
        setContentView(R.layout.popup_dialog);

        // Unpack extras
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            message = extras.getString("message");
            topUpFlag = extras.getInt("top_up");
            new StringBuilder("Body ::: ").append(message).append("tpFLAG ::: ").append(topUpFlag);
        }

        messageView = (TextView) findViewById(R.id.message);
        primaryButton = (Button) findViewById(R.id.primary_button);
        dismissButton = (Button) findViewById(R.id.dismiss_button);
        secondaryButton = (Button) findViewById(R.id.secondary_button);

        warningIcon = (ImageView) findViewById(R.id.alert);

        // Set default visibility states
        // Determined by subject content

        secondaryButton.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        dismissButton.setVisibility(View.VISIBLE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            primaryButton.setBackgroundResource(R.drawable.round_button_green);
            secondaryButton.setBackgroundResource(R.drawable.round_button_green);
            dismissButton.setBackgroundResource(R.drawable.round_button_green);
        }

        // A confirm prompt switches to the two-button yes/no layout. It also asks Common to
        // refresh the main activity when an instance exists.
        if (message.contains(Constants.CONFIRM_PROMPT)) {
            secondaryButton.setVisibility(View.VISIBLE);
            primaryButton.setVisibility(View.VISIBLE);
            dismissButton.setVisibility(View.GONE);

            secondaryButton.setText(R.string.no);
            primaryButton.setText(VoopeeApplication.getAppContext().getString(R.string.yes).toUpperCase());

            if (HalfPriceAndroidClientActivity.getInstance() != null) {
                Common.getInstance().refreshActivity(HalfPriceAndroidClientActivity.getInstance());
            }
        }

        // The warning icon shows only when the message contains the exact text "Invalid Voucher:",
        // including the colon.
        if (message.contains("Invalid Voucher:")) {
            warningIcon.setVisibility(View.VISIBLE);
        } else {
            warningIcon.setVisibility(View.GONE);
        }

        messageView.setText(message);

        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);

        SipManager sm = SipManager.getInstance();
        halfPriceService = sm != null ? sm.getHalfPriceService() : null;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Width is fixed at 268 dp converted to pixels and height wraps the content. Pan mode
        // makes the keyboard shift the window rather than resize it.
        int w = Utils.dpToPx(268);
        getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onClick(View v) {
        // The no button skips straight to closing. The yes and dismiss buttons share the
        // flag-driven behaviour, and flag values other than 0 and 1 do nothing extra.
        if (v == primaryButton || v == dismissButton) {
            if (topUpFlag == 0) {
                SignUpActivity.getInstance().congratulationsFragment.startWaiting();
            } else if (topUpFlag == 1) {
                if (HalfPriceAndroidClientActivity.getInstance().isAnchored) {
                    HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();
                }
                try {
                    // Pauses 250 ms on the main thread between closing the contact sheet and
                    // changing the tab selection.
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Common.getInstance().setSelectedSubTab(4);
                Common.getInstance().setSelectedTab(5);
            }
        }

        closed = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed() already finishes the activity; the flag work below still runs
        // afterwards. With flag 1, only a top-up prompt whose manager is in state 5 triggers a
        // refresh.
        if (topUpFlag == 0) {
            SignUpActivity.getInstance().congratulationsFragment.startWaiting();
        } else if (topUpFlag == 1) {
            if (message.contains(Constants.TOP_UP_PROMPT)) {
                if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager != null
                        && HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.currentState == 5) {
                    HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.refresh();
                }
            }
        }
        closed = true;
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
