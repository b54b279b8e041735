/*
 * A title-less confirmation dialog picks one of three messages and, on its positive button, exits
 * the app, toggles presence or shows a snackbar explaining why it did not. The choice depends on
 * the static flagK flag, the active state of the activity's more view and whether presence is
 * hidden. onCreate and onClick check these in the same order, so the text shown matches the action
 * taken. The activity comes from HalfPriceAndroidClientActivity.getInstance() at construction and
 * is read in onCreate, onClick and onStop. onStop runs on every close, refreshing the more view's
 * list and resetting flagK.
 */
package ph.privivex.nce.myconnections;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCESipUtils;

public class ConfirmationDialog extends Dialog implements View.OnClickListener {

    /**
     * Static and shared by every instance; this class only ever sets it false, on the exit path,
     * on both snackbar paths and in clearPending.
     */
    public static boolean pending = false;
    private Button positiveButton;
    private Button negativeButton;
    private TextView messageView;
    /**
     * Static, so the value from the most recent onCreate is the one every instance reads; onClick
     * skips all positive actions while it is null.
     */
    private static HalfPriceService halfPriceService;
    private HalfPriceAndroidClientActivity activity;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this has to precede
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirmation);

        // 268 dp converted to pixels for the width, with height wrapping the content; a dim of 0.3
        // leaves the screen behind partly visible.
        int width = Utils.dpToPx(268);
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setDimAmount(0.3f);


        messageView = findViewById(R.id.confirmation_message);
        positiveButton = findViewById(R.id.positiveButton);
        negativeButton = findViewById(R.id.negativeButton);

        halfPriceService = SipManager.getInstance().getHalfPriceService();
        // flagK is checked before the more view, so an exit request shows the exit text even while
        // the more view is active. In the more view, visible presence gets the going-offline text
        // and hidden presence gets the my-updates string.
        if (HalfPriceAndroidClientActivity.flagK) {
            messageView.setText(R.string.dialog_confirmation_exit);
        } else if (activity.moreManager.getMoreView().active) {
            String myUpdatesText = VoopeeApplication.getAppContext().getString(R.string.dialog_confirmation_my_updates);

            if (!Common.getInstance().isPresenceHidden()) {
                messageView.setText("You will now appear offline to others.\n\nWhile your presence is hidden, the My Connection indicators will appear slightly dimmed.");
            } else {
                messageView.setText(myUpdatesText);
            }
        } else {
            messageView.setText(R.string.dialog_confirmation_my_presence);
        }

        positiveButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);

    }

    @Override
    public void onClick(final View v) {

        // Outside the exit and more view cases, the SIP registration state and the hidden flag
        // decide the outcome. Registered and visible toggles presence. Registered and hidden shows
        // snackbar_nce_phone_offline. Not registered shows snackbar_nce_phone_no_nce.
        if (v == positiveButton) {
            // NCE presence on/off
            if (halfPriceService != null) {
                if (HalfPriceAndroidClientActivity.flagK) {
                    pending = false;
                    activity.exitApp();
                } else if (activity.moreManager.getMoreView().active) {
                    NCEPresenceServiceImpl.togglePresence();
                } else if (NCESipUtils.isRegistered(HalfPriceService.sipState) && !Common.getInstance().isPresenceHidden()) {
                    NCEPresenceServiceImpl.togglePresence();
                } else if (NCESipUtils.isRegistered(HalfPriceService.sipState) && Common.getInstance().isPresenceHidden()) {
                    pending = false;
                    SnackBarManager.show(positiveButton, R.string.snackbar_nce_phone_offline);
                } else {
                    pending = false;
                    SnackBarManager.show(positiveButton, R.string.snackbar_nce_phone_no_nce);
                }
            }

        } else if (v == negativeButton) {
            if (activity.moreManager.getMoreView().active) {
                if (HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView() != null) {
                    HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().adapter.notifyDataSetChanged();
                }
            }
            cancel();
        }

        // Both buttons reach this line, so either one closes the dialog, which then runs onStop.
        dismiss();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (activity.moreManager.getMoreView().active) {
            if (HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView() != null) {
                HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().adapter.notifyDataSetChanged();
            }
        }

        // Cleared on every close, so a later dialog shows the exit message only if flagK is set
        // again.
        HalfPriceAndroidClientActivity.flagK = false;
    }

    public static void clearPending() {
        pending = false;
    }

    /**
     * Both the window's context and the activity field come from the static getInstance(), which
     * must return the activity before this constructor runs.
     */
    protected ConfirmationDialog() {
        super(HalfPriceAndroidClientActivity.getInstance());
        activity = HalfPriceAndroidClientActivity.getInstance();
    }

}
