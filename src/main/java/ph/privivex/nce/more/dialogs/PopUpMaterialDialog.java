/*
 * An AlertDialog.Builder that fills in its buttons and message only when create is called, and
 * maps positive and negative clicks to app actions by an integer listener code. Callers set the
 * public positiveText, negativeText and message fields and call setListenerCode before create.
 * Each constructor chooses the theme, whether the negative button is hidden, and which managers
 * are attached. At click time, the inner listener falls back to the main activity instance for a
 * missing activity or moreManager, then switches on the button and the code. Dialogs built here
 * cannot be cancelled with back or by touching outside.
 */
package ph.privivex.nce.more.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.ViewGroup;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.moods.view.MoodsManager;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.TopUpManagerFragment;
import ph.privivex.nce.more.minimize.WhenImInMyCountryViewTemp;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.SignUpGenericActivity;
import ph.privivex.nce.utils.Common;

public class PopUpMaterialDialog extends AlertDialog.Builder {

    private Context context;
    private Drawable icon;
    private static SignUpActivity signUpActivity;
    private int styleCode = 0;
    public CharSequence positiveText;
    public CharSequence negativeText;
    public String message;
    private boolean negativeHidden;
    /**
     * Null until setListenerCode is called. If it is null at create, the buttons only close the
     * dialog.
     */
    private popUpMaterialDialogListener listener;
    public String inputText = "";
    private TopUpManagerFragment topUpFragment = null;
    private CreditCardDialog creditCardDialog = null;
    private VoucherDialog voucherDialog = null;
    private MoreManager moreManager = null;
    private HalfPriceAndroidClientActivity activity;
    private MoodsManager moodsManager = null;
    /**
     * These defaults are used whenever positiveText or negativeText is null. setDefaultCancelText
     * swaps the negative default.
     */
    private Integer defaultPositiveText = android.R.string.ok;
    private Integer defaultNegativeText = android.R.string.cancel;

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    public PopUpMaterialDialog(Context context) {
        super(context, Common.getDialogTheme());
        this.context = context;
        // The static field keeps the sign-up activity across instances and is set only when the
        // context is one.
        if (context instanceof SignUpActivity) {
            signUpActivity = (SignUpActivity) context;
        }
    }

    /**
     * The byte argument only selects this overload. It hides the negative button and takes
     * moodsManager from the main activity instance, which must already exist.
     */
    public PopUpMaterialDialog(Context context, byte b) {
        super(context, 0);
        this.context = context;
        negativeHidden = true;
        moodsManager = HalfPriceAndroidClientActivity.getInstance().moodsManager;
    }

    public PopUpMaterialDialog(Context context, TopUpManagerFragment f) {
        super(context, 0);
        this.context = context;
        this.topUpFragment = f;
        negativeHidden = true;
    }

    public PopUpMaterialDialog(HalfPriceAndroidClientActivity context, MoreManager manager) {
        // Theme 0 makes the builder use the context's default alert dialog theme, unlike the first
        // constructor, which uses Common.getDialogTheme().
        super(context, 0);
        this.context = context;
        this.activity = context;
        this.moreManager = manager;
        this.moodsManager = context.moodsManager;
    }

    public PopUpMaterialDialog(HalfPriceAndroidClientActivity context, MoreManager manager, byte b) {
        super(context, 0);
        this.context = context;
        this.activity = context;
        this.moreManager = manager;
        negativeHidden = true;
        moodsManager = context.moodsManager;
    }

    @Override
    public AlertDialog create() {
        // Buttons and message are applied here, just before super.create(), so values set on the
        // public fields after construction still take effect.
        if (positiveText != null)
            setPositiveButton(positiveText, listener);
        else
            setPositiveButton(defaultPositiveText, listener);

        new StringBuilder("hideNegativeButton :: ").append(this.negativeHidden).toString();
        if (!negativeHidden) {
            if (negativeText != null)
                setNegativeButton(negativeText, listener);
            else
                setNegativeButton(defaultNegativeText, listener);
        }
        // An empty or null message leaves the dialog without a message line.
        if (!TextUtils.isEmpty(message))
            setMessage(message);

        AlertDialog dialog = super.create();
        // The window exists only after super.create(), so the layout and the non-cancelable flags
        // are applied to the built dialog.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * This is an inner, non-static class: it reads and fills the outer builder's activity,
     * moreManager, moodsManager and context fields.
     */
    class popUpMaterialDialogListener implements DialogInterface.OnClickListener {

        private int code;

        public popUpMaterialDialogListener(int code) {
            this.code = code;

        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (activity == null) activity = HalfPriceAndroidClientActivity.getInstance();
            if (moreManager == null) {
                if (HalfPriceAndroidClientActivity.getInstance() != null)
                    moreManager = HalfPriceAndroidClientActivity.getInstance().moreManager;
            }
            // Only the positive and negative buttons have actions. Any other value, such as the
            // neutral button, just dismisses the dialog.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    switch (this.code) {
                        case 0:
                            if (activity != null) {
                                // Case 0 sets moreManager's state to 3 before showing the More
                                // page. It assumes moreManager was resolved whenever activity is
                                // non-null.
                                moreManager.state = 3;
                                activity.showMorePage();
                            }
                            break;
                        case 1:
                            moreManager.showMinimize();
                            if (moreManager.minimizeManager != null) {
                                WhenImInMyCountryViewTemp.sReloadRequired = true;
                                moreManager.minimizeManager.reload();
                            }
                            break;
                        case 3:
                            moreManager.showMinimize();
                            moreManager.minimizeManager.clearSelections();
                            moreManager.minimizeManager.selector.select(1);
                            break;
                        case 4:
                            moreManager.showMinimize();
                            moreManager.minimizeManager.clearSelections();
                            moreManager.minimizeManager.resetState();
                            moreManager.minimizeManager.selector.selection.text = inputText;
                            moreManager.minimizeManager.selector.select(4);
                            break;
                        case 7:
                            MoreManager.requestBalanceBySms();
                            break;
                        case 8:
                            Common.getSettings().setAccountState(4);
                            // The intent is started from the stored context, which may not be an
                            // activity, so it is launched as a new task.
                            Intent retry = new Intent(context, SignUpActivity.class);
                            retry.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(retry);
                            break;
                        case 9:
                            Common.getSettings().setAccountStatus("Blacklisted");
                            Intent mIntent = new Intent(context, SignUpGenericActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(mIntent);
                            break;
                        case 11:
                        case 12:
                            // Codes 11 and 12 share one action: mode STATE_VIEW_POST or STATE_GROUP_WALL reloads
                            // moods, and mode STATE_FEED stops voice when a voice state exists.
                            if (moodsManager != null) {
                                if (moodsManager.mode == MoodsManager.STATE_VIEW_POST)
                                    moodsManager.reloadMoods();
                                else if (moodsManager.mode == MoodsManager.STATE_GROUP_WALL)
                                    moodsManager.reloadMoods();
                                else if (moodsManager.mode == MoodsManager.STATE_FEED && moodsManager.voiceState != null)
                                    moodsManager.voiceState.stop();
                            }
                            break;
                        case 13:
                            // Code 13 refreshes only while moods is in the view-post mode.
                            if (moodsManager != null && moodsManager.mode == MoodsManager.STATE_VIEW_POST)
                                moodsManager.refreshState.refresh();
                            break;
                        default:
                            break;
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    switch (this.code) {
                        case 0:
                            // For a negative press with code 0, the moods mode decides the action:
                            // feed deactivates voice, groups cancels the photo state,
                            // notifications clears the ring state, and user wall resets the
                            // contact state.
                            if (moodsManager != null) {
                                if (moodsManager.mode == MoodsManager.STATE_FEED && moodsManager.voiceState != null)
                                    moodsManager.voiceState.setActive(false);
                                else if (moodsManager.mode == MoodsManager.STATE_GROUPS)
                                    moodsManager.photoState.cancel();
                                else if (moodsManager.mode == MoodsManager.STATE_NOTIFICATIONS) {
                                    moodsManager.ringState.clear();
                                } else if (moodsManager.mode == MoodsManager.STATE_USER_WALL) {
                                    moodsManager.contactState.reset();
                                }
                            }
                            break;
                        case 9:
                            if (HalfPriceAndroidClientActivity.getInstance() != null)
                                HalfPriceAndroidClientActivity.getInstance().finish();
                            ((SignUpActivity) context).finish();
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    dialog.dismiss();
                    break;
            }
        }
    }

    /**
     * Must be called before create. For example, setListenerCode(9) followed by a positive press
     * marks the account Blacklisted and opens generic sign-up.
     */
    public final PopUpMaterialDialog setListenerCode(int code) {
        this.listener = new popUpMaterialDialogListener(code);
        return this;
    }

    public final PopUpMaterialDialog setStyle(int styleCode) {
        this.styleCode = styleCode;
        return this;
    }

    /**
     * This only takes effect if negativeText is still null when create runs.
     */
    public final PopUpMaterialDialog setDefaultCancelText() {
        defaultNegativeText = R.string.button_dismiss_dialog;
        return this;
    }

}
