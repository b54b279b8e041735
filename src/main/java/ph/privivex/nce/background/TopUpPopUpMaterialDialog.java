/*
 * Builds the top-up alert. create() applies the button labels, a shared click listener and a fixed
 * window size. The action code passed to setListenerCode decides what a positive click does.
 * Action 0 resumes waiting in the sign-up congratulations fragment. Action 1 marks the popup
 * closed, selects tab 5 and sub-tab 4, then either refreshes the top-up manager in place or
 * restores the main activity's last state. The dialog cannot be cancelled by the back key or an
 * outside touch, so the user must press a button.
 */
package ph.privivex.nce.background;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;

public class TopUpPopUpMaterialDialog extends AlertDialog.Builder {
    private int mode = 0;
    private HalfPriceService halfPriceService = null;
    /**
     * When these are null, create() falls back to the resource IDs below, which default to the
     * platform OK and Cancel strings.
     */
    CharSequence positiveText, negativeText;
    private Drawable icon;
    public static boolean closed = false;

    private Integer positiveTextId = android.R.string.ok, negativeTextId = android.R.string.cancel;
    /**
     * Stays null until setListenerCode is called. If create() runs first, both buttons get a null
     * listener and only close the dialog.
     */
    private topUpMaterialDialogListener listener;


    @Override
    public AlertDialog.Builder setIcon(Drawable drawable) {
        icon = drawable;
        return this;
    }

    public TopUpPopUpMaterialDialog(Context context) {
        super(context);
    }

    @Override
    public AlertDialog create() {

        SipManager sm = SipManager.getInstance();
        halfPriceService = sm != null ? sm.getHalfPriceService() : null;

        // Explicit text takes priority over the resource ID, decided separately for each button.
        if (this.positiveText != null) {
            setPositiveButton(positiveText, listener);
        } else {
            setPositiveButton(positiveTextId, listener);
        }
        if (this.negativeText != null) {
            setNegativeButton(negativeText, listener);
        } else {
            setNegativeButton(negativeTextId, listener);
        }

        // The dialog's window exists once super.create() returns, so its size and input mode are
        // set afterwards. Width is 288 dp converted to pixels.
        AlertDialog alertDialog = super.create();
        int w = Utils.dpToPx(288);
        alertDialog.getWindow().setLayout(w, LayoutParams.WRAP_CONTENT);
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Must be called before create(), which reads listener when attaching the buttons. A later
     * call does not affect a dialog that has already been built.
     */
    public final TopUpPopUpMaterialDialog setListenerCode(int lc) {
        listener = new topUpMaterialDialogListener(lc);
        return this;
    }

    class topUpMaterialDialogListener implements DialogInterface.OnClickListener {
        private int action;

        private topUpMaterialDialogListener(int action) {
            this.action = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Every inner case returns, so a positive click never falls into the negative case. A
            // negative click adds nothing to the dialog's own dismissal. Any other button, such as
            // neutral, is dismissed explicitly.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    switch (action) {
                        // Unlike action 1, action 0 leaves closed unchanged.
                        case 0:
                            SignUpActivity.getInstance().congratulationsFragment.startWaiting();
                            return;
                        case 1:
                            closed = true;

                            if (HalfPriceAndroidClientActivity.getInstance().isAnchored) {
                                HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();
                            }

                            try {
                                // Pauses 250 ms on the UI thread between closing the contact sheet
                                // and changing tabs.
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            Common.getInstance().setSelectedSubTab(4);
                            Common.getInstance().setSelectedTab(5);

                            // Refreshes in place only when page 5 is showing, topUpManager.currentState
                            // is 4 and it has a current view. Otherwise the activity's last state
                            // is restored.
                            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 5
                                    && HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager != null
                                    && HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.currentState == 4
                                    && HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.currentView != null) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager.refresh();
                                return;
                            }
                            HalfPriceAndroidClientActivity.getInstance().restoreLastState();
                            return;
                        default:
                            return;
                    }
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }
}
