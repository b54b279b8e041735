/*
 * An AlertDialog builder wires both buttons to one click listener, sizes the window and makes the
 * dialog closable only through its buttons. resolveMessage chooses message text from flagK, the
 * start drawer, the more view's active state and whether presence is hidden. The inner listener's
 * positive branch uses the same order to exit the app, toggle presence or show a snackbar on an
 * anchor view. create attaches whatever listener withListenerView stored; without that call both
 * buttons only close the dialog. Any dismiss listener given to the builder is wrapped so the more
 * view refresh and flagK reset happen on every dismissal.
 */
package ph.privivex.nce.myconnections;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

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

public class ConfirmationMaterialDialog extends android.support.v7.app.AlertDialog.Builder {

    /**
     * Separate from ConfirmationDialog.pending; code in this file only sets it false.
     */
    public static boolean pending = false;

    /**
     * Default labels, used when positiveText or negativeText is left null.
     */
    private Integer positiveTextRes = android.R.string.ok;
    private Integer negativeTextRes = android.R.string.cancel;
    private Drawable icon;
    private HalfPriceAndroidClientActivity activity;

    /**
     * Static, so the service read by the latest create is what every listener instance checks.
     */
    private static HalfPriceService halfPriceService;
    public CharSequence positiveText;
    public CharSequence negativeText;

    public ConfirmationMaterialDialog(Context context) {
        super(context);
        // The cast throws ClassCastException for any context other than the main activity, which
        // is later read for its drawer and more view.
        activity = (HalfPriceAndroidClientActivity) context;
    }

    public static void clearPending() {
        pending = false;
    }

    @Override
    public android.support.v7.app.AlertDialog create() {
        // Read at build time, so the listener tests the service as it was when this dialog was
        // created.
        halfPriceService = SipManager.getInstance().getHalfPriceService();

        // Explicit text takes precedence over the resource ids; both buttons share one listener,
        // which tells them apart by its which argument.
        if (this.positiveText != null) {
            setPositiveButton(this.positiveText, listener);
        } else {
            setPositiveButton(positiveTextRes, listener);
        }

        if (this.negativeText != null) {
            setNegativeButton(this.negativeText, listener);
        } else {
            setNegativeButton(negativeTextRes, listener);
        }

        android.support.v7.app.AlertDialog dialog = super.create();

        // 288 dp in pixels for the width, with height wrapping the content; adjust-pan shifts the
        // window rather than resizing it when the keyboard opens.
        int width = Utils.dpToPx(288);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // Back presses and outside touches cannot close it, so only the buttons do.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        this.icon = icon;
        return super.setIcon(icon);
    }

    @Override
    public AlertDialog.Builder setOnDismissListener(final DialogInterface.OnDismissListener onDismissListener) {
        // This refresh and the flagK reset run when the dialog is dismissed, before the given
        // listener.
        return super.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activity.moreManager.getMoreView().active) {
                    if (HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView() != null) {
                        HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().adapter.notifyDataSetChanged();
                    }
                }
                HalfPriceAndroidClientActivity.flagK = false;

                // A null listener is accepted; in that case only the built-in refresh and flagK
                // reset run.
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(dialog);
                }
            }
        });
    }

    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        return super.setMessage(message);
    }

    /**
     * Null until withListenerView runs; create passes it unchanged to both buttons.
     */
    public confirmationMaterialDialogListener listener;

    /**
     * Returns this so it can be chained before create; the anchor view is where the listener's
     * snackbars appear.
     */
    public final ConfirmationMaterialDialog withListenerView(View anchorView) {
        this.listener = new confirmationMaterialDialogListener(anchorView);
        return this;
    }

    /**
     * flagK gives the exit text. An open start drawer or an active more view gives my-updates when
     * presence is hidden and your-presence when it is visible. Anything else gives my-presence.
     * For example, flagK false, drawer open and presence visible returns
     * dialog_confirmation_your_presence.
     */
    public final String resolveMessage() {

        if (HalfPriceAndroidClientActivity.flagK) {
            return VoopeeApplication.getAppContext().getString(R.string.dialog_confirmation_exit);
        } else if (activity.drawerLayout.isDrawerOpen(GravityCompat.START) || activity.moreManager.getMoreView().active) {
            String message = VoopeeApplication.getAppContext().getString(R.string.dialog_confirmation_my_updates);

            if (!Common.getInstance().isPresenceHidden()) {
                message = VoopeeApplication.getAppContext().getString(R.string.dialog_confirmation_your_presence);
            }
            return message;
        }

        return VoopeeApplication.getAppContext().getString(R.string.dialog_confirmation_my_presence);
    }

    /**
     * Inner, not static, so it reads the outer activity and the static pending and
     * halfPriceService fields.
     */
    public class confirmationMaterialDialogListener implements DialogInterface.OnClickListener {

        private View anchorView;

        /**
         * Nothing in this file changes mode, so only the case 1 branches run.
         */
        private int mode = 1;

        /**
         * Leaves anchorView null.
         */
        public confirmationMaterialDialogListener() { }

        private confirmationMaterialDialogListener(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the positive and negative buttons are wired in create; any other which value
            // dismisses the dialog explicitly.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    switch (mode) {
                        case 1:
                            // NCE presence on/off
                            if (halfPriceService != null) {
                                // An open drawer or active more view toggles presence without
                                // checking registration. Otherwise, registered and visible
                                // toggles, registered and hidden shows snackbar_nce_phone_offline,
                                // and not registered shows snackbar_nce_phone_no_nce.
                                if (HalfPriceAndroidClientActivity.flagK) {
                                    pending = false;
                                    activity.exitApp();
                                }
                                else if ((HalfPriceAndroidClientActivity.getInstance() != null &&
                                        HalfPriceAndroidClientActivity.getInstance().drawerLayout.isDrawerOpen(GravityCompat.START)) ||
                                                HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().active) {
                                    NCEPresenceServiceImpl.togglePresence();
                                } else if (NCESipUtils.isRegistered(HalfPriceService.sipState) && !Common.getInstance().isPresenceHidden()) {
                                    NCEPresenceServiceImpl.togglePresence();
                                } else if (NCESipUtils.isRegistered(HalfPriceService.sipState) && Common.getInstance().isPresenceHidden()) {
                                    pending = false;
                                    SnackBarManager.show(anchorView, R.string.snackbar_nce_phone_offline);
                                } else {
                                    pending = false;
                                    SnackBarManager.show(anchorView, R.string.snackbar_nce_phone_no_nce);
                                }
                            }
                            break;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    switch (mode) {
                        case 1:
                            // The negative button only refreshes the more view list when that view
                            // exists and is active; AlertDialog's own button handling closes the
                            // dialog.
                            if (HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView() != null &&
                                    HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().active) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.getMoreView().adapter.notifyDataSetChanged();
                            }
                            break;
                    }
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }
}
