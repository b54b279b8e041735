/*
 * Builds an AlertDialog with a centered custom title and two buttons, and sends both button clicks
 * to one listener that runs an action picked by an integer dialog type. Callers construct the
 * builder, pick the action with setDialogType or one of its aliases, set the static title (title,
 * titleText or dialogTitle) and the button texts, then call create() or show(). create() resolves
 * the button labels, sizes the window, moves titleText or dialogTitle into title and inflates the
 * custom title when title is non-empty. context, title and dialogType are static, so the latest
 * constructor call and the latest setDialogType govern every instance. Clicks update registration,
 * sync and messaging state through app singletons such as Common, SignUpActivity and
 * HalfPriceAndroidClientActivity.
 */
package ph.privivex.nce;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMoodServiceImpl;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myconnections.ConfirmationMaterialDialog;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.PhoneBookAccessActivity;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

/**
 * Until setDialogType runs, listener stays null and create() passes null to both buttons, so a
 * click only dismisses the dialog.
 */
public class GenericMaterialDialog extends AlertDialog.Builder {

    // the log tag; some callers overwrite it before show()
    public static String TAG = GenericDialog.class.getSimpleName();
    /**
     * The Context is kept past the dialog's lifetime in a static field, which is why the lint
     * warning about a static context leak is suppressed here.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context context;
    /**
     * create() never clears this, so a title set for one dialog stays on every later dialog until
     * someone assigns a new one. Case 5 and the no-internet branches assign it just before calling
     * show() for exactly this reason.
     */
    public static String title;
    // the same shared title under the names some callers assign; create() takes it into title
    public static String titleText;
    /**
     * create() applies this after titleText, so if both are set, dialogTitle wins. Both are nulled
     * once they have been copied into title.
     */
    public static String dialogTitle;
    public static boolean enabledFlag = false;
    public static boolean pendingFlag = false;
    /**
     * Only setIcon(Drawable) stores its icon here, and it never reaches the base builder. The
     * setIcon(int) calls used by the click handler go straight to the base builder.
     */
    private Drawable icon;
    /**
     * Built by setDialogType and attached to both buttons in create().
     */
    private genericMaterialDialogListener listener;

    /**
     * These four view fields are assigned in create(), and only when title is non-empty.
     */
    TextView titleView;
    RelativeLayout titleLayout;
    LayoutInflater inflater;
    View customTitleView;
    /**
     * Static, so create() lays out the title for the type from the latest setDialogType call. The
     * listener keeps its own copy of the type instead.
     */
    private static int dialogType;

    /**
     * These resource labels apply only when both the CharSequence text and its ButtonText fallback
     * are null.
     */
    private Integer positiveTextRes = android.R.string.ok;
    private Integer negativeTextRes = android.R.string.cancel;
    /**
     * A non-null positiveText or negativeText takes precedence over positiveButtonText and
     * negativeButtonText. An empty string counts as set: the no-internet dialog sets negativeText
     * to "", so its negative button gets an empty label rather than the Cancel resource.
     */
    public CharSequence positiveText;
    public CharSequence negativeText;
    public CharSequence positiveButtonText;
    public CharSequence negativeButtonText;
    /**
     * Holds the dialog from the most recent create() call on this builder.
     */
    AlertDialog dialog;

    @Override
    public AlertDialog.Builder setIcon(Drawable icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Records the context in the shared static field before anything else can read it.
     */
    public GenericMaterialDialog(@NonNull Context context) {
        super(context);
        GenericMaterialDialog.context = context;
    }

    /**
     * Does nothing when the main activity instance is null. Otherwise it posts the update to that
     * activity's UI thread, because the code it runs resumes a view.
     */
    public static void updateMessagingState(boolean accepted) {
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VoopeeApplication.setAlreadySynced();
                    MessagesThreadView.isSettingsChanged = true;
                    // The app version code is stored as a positive number when the user accepts
                    // and as its negative when the user declines. For example, version code 57 is
                    // saved as 57 or -57.
                    NceAppSettings.Messaging.setSyncVersion((accepted) ? VoopeeApplication.getAppVersionCode() :
                            -VoopeeApplication.getAppVersionCode());
                    // Both flags are set first, then onResume is called directly so the thread
                    // view runs its resume logic with the new settings in place.
                    MessagesThreadView.instance.onResume();
                }
            });
        }
    }

    /**
     * Buttons must be set before super.create(), because the base builder fixes its buttons into
     * the dialog at that point.
     */
    @Override
    public AlertDialog create() {

        // positiveButtonText and negativeButtonText act only as fallbacks for callers that assign
        // those fields instead.
        if (positiveText == null) {
            positiveText = positiveButtonText;
        }
        if (negativeText == null) {
            negativeText = negativeButtonText;
        }
        if (positiveText != null) {
            setPositiveButton(positiveText, listener);
        } else {
            setPositiveButton(positiveTextRes, listener);
        }

        if (negativeText != null) {
            setNegativeButton(negativeText, listener);
        } else {
            setNegativeButton(negativeTextRes, listener);
        }

        // The window exists once create() returns, so the size and input mode can be set here,
        // before show().
        dialog = super.create();
        // The width is fixed at 288 dp converted to pixels, and the height wraps the content.
        int size = Utils.dpToPx(288);
        dialog.getWindow().setLayout(size, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // A touch outside the dialog does not close it, but the back key still cancels it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        // Both alternate title fields are moved into title and cleared, so they don't carry over
        // to the next dialog. title itself is kept.
        if (titleText != null) {
            title = titleText;
            titleText = null;
        }
        if (dialogTitle != null) {
            title = dialogTitle;
            dialogTitle = null;
        }
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With an empty or null title, no custom title is inflated and the base dialog's own title
        // handling applies.
        if (!TextUtils.isEmpty(title)) {
            customTitleView = inflater.inflate(R.layout.include_custom_dialog_title, null);
            titleView = (TextView) customTitleView.findViewById(R.id.custom_title_view);
            titleLayout = (RelativeLayout) customTitleView.findViewById(R.id.rl_profile_container);
            dialog.setCustomTitle(customTitleView);
            titleView.setText(title);
            // Type 2 shows the container, types 11, 23, 100, 24 and 15 hide it, and types 12, 33,
            // 29 or any other value leave the layout's own visibility.
            switch (dialogType){
                case 12 :
                case 33:
                case 29:
                    break;
                case 2 :
                    titleLayout.setVisibility(View.VISIBLE);
                    break;
                case 11 :
                case 23:
                case 100:
                case 24:
                case 15:
                    titleLayout.setVisibility(View.GONE);
                    break;
            }
        }

        // Each lookup may return null, so each result is checked before its gravity is set.
        TextView alertMessageView = (TextView) dialog.findViewById(android.R.id.message);
        if (alertMessageView != null) {
            alertMessageView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        }
        // The framework title view is found by its name in the android package. If the name
        // doesn't resolve, getIdentifier yields 0 and findViewById yields null.
        TextView alertTitleView = (TextView) dialog.
                findViewById(context.getResources().
                        getIdentifier("alertTitle", "id", "android"));
        if (alertTitleView != null)
            alertTitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        // Every dismissal, whether by button, back key or code, brings the sign-up screen's
        // content back when the shared context is a SignUpActivity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (context != null && context instanceof SignUpActivity) {
                    ((SignUpActivity) context).showContent();
                }
            }
        });

        return dialog;
    }

    /**
     * Must run before create(), or the buttons get no listener. The type is stored both in a new
     * listener and in the static field that create() reads.
     */
    public final GenericMaterialDialog setDialogType(final int dialogType) {
        listener = new genericMaterialDialogListener(dialogType);
        GenericMaterialDialog.dialogType = dialogType;
        return GenericMaterialDialog.this;
    }

    public final GenericMaterialDialog setPositiveText(final CharSequence positiveText) {
        this.positiveText = positiveText;
        return GenericMaterialDialog.this;
    }

    /**
     * setType, setRequestCode and setPostAction are plain aliases of setDialogType.
     */
    public final GenericMaterialDialog setType(final int dialogType) {
        return setDialogType(dialogType);
    }

    public final GenericMaterialDialog setRequestCode(final int dialogType) {
        return setDialogType(dialogType);
    }

    public final GenericMaterialDialog setPostAction(final int dialogType) {
        return setDialogType(dialogType);
    }

    public final GenericMaterialDialog setPositiveTextRes(@StringRes final int positiveTextRes) {
        this.positiveTextRes = positiveTextRes;
        return GenericMaterialDialog.this;
    }

    public final GenericMaterialDialog setNegativeTextRes(@StringRes final int negativeTextRes) {
        this.negativeTextRes = negativeTextRes;
        return GenericMaterialDialog.this;
    }

    /**
     * Despite their names, this method and setNegativeText both take a string resource id and set
     * negativeTextRes.
     */
    public final GenericMaterialDialog setNegativeButtonText(@StringRes final int negativeTextRes) {
        return setNegativeTextRes(negativeTextRes);
    }

    public final GenericMaterialDialog setNegativeText(@StringRes final int negativeTextRes) {
        return setNegativeTextRes(negativeTextRes);
    }

    /**
     * An inner class, so it reads the outer static context. Its own dialogType copy keeps the
     * action fixed even if a later builder changes the static type.
     */
    class genericMaterialDialogListener implements DialogInterface.OnClickListener {

        private int dialogType;

        genericMaterialDialogListener(final int dialogType) {
            this.dialogType = dialogType;
        }

        @Override
        public void onClick(final DialogInterface dialog, int which) {
            // Only the negative and positive buttons carry actions. Any other value of which only
            // dismisses the dialog.
            switch (which) {
                // Dismiss button
                case DialogInterface.BUTTON_NEGATIVE:
                    switch (dialogType) {
                        // Declining keeps call logs off, but it still flags a permission recheck,
                        // marks the first recents sync and resumes the recents dialog, so that
                        // dialog refreshes either way.
                        case 1:
                            NceAppSettings.Contacts.setCallLogEnabled(context, false);
                            RecentsDialog.needsPermissionRecheck = true;
                            VoopeeApplication.markRecentFirstSync();
                            RecentsDialog.activeInstance.onResume();
                            break;
                        case 2:
                            updateMessagingState(false);
                            break;
                        // Dismisses this dialog and opens a type 6 retry dialog. The static title
                        // is set before show() so that the new dialog's create() picks it up.
                        case 5: {
                            dialog.dismiss();
                            GenericMaterialDialog retryDialog = new GenericMaterialDialog(context).setDialogType(6);
                            title = VoopeeApplication.getAppContext().getString(R.string.oops__) ;
                            retryDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.retry).toUpperCase();
                            retryDialog.setNegativeTextRes(R.string.action_dismiss)
                                    .setIcon(R.drawable.ic_alert_icon)
                                    .setMessage(VoopeeApplication.getAppContext().getString(R.string.whoopsi_something_went_wrong_during_registration_check_your_connection_and_try_again))
                                    .show();
                            break;
                        }
                        // Dismissing the retry dialog resets the login and registration state,
                        // moves the SIP manager to IDLE if it exists, and relaunches the main
                        // activity. NEW_TASK with CLEAR_TASK removes the sign-up screens from the
                        // back stack.
                        case 6: {
                            Common.getInstance().setLoginState(1);
                            Common.getInstance().setRegistrationState(1);
                            Common.getInstance().setSignUpStep(9);
                            if (SipManager.getInstance() != null) {
                                SipManager.getInstance().setStatusChanged(SipManagerState.IDLE);
                            }
                            Intent intent = new Intent(context, HalfPriceAndroidClientActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(intent);
                            break;
                        }
                        // Cases 17, 18, 19 and 20 only clear the pending state that the matching
                        // positive action would have used.
                        case 17:
                            NCEMoodServiceImpl.getInstance().currentMood = null;
                            break;
                        case 18:
                            Common.getInstance().setPhotoSyncPending(false);
                            break;
                        case 19:
                            ConfirmationMaterialDialog.clearPending();
                            MyConnectionsDialog.resetScanPending();
                            break;
                        case 20:
                            Common.getInstance().setPhotoUploadPending(false);
                            UploadPhotoWSClient.resetRetryCounter();
                            break;
                        // Runs only when the main activity, its messages manager and the details
                        // view all exist. Otherwise the click does nothing.
                        case 31:
                            if (HalfPriceAndroidClientActivity.getInstance() != null && HalfPriceAndroidClientActivity.getInstance().
                                    messagesManager != null && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                // The address, group id and manager are captured as finals before
                                // the task starts, so the completion callback works on the
                                // conversation that was open when the user confirmed.
                                final MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                                final String address = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress2();
                                final boolean isGroup = !TextUtils.isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId2());
                                final String groupId = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId2();

                                final int size = SMSDetailsView.getThreadAdapter().getItemCount();
                                // A single entry, keyed by the group id with its isGroup flag, is
                                // passed both to the task's constructor and to execute().
                                final Map<String, Boolean> threadIds = Collections.synchronizedMap(new HashMap<String, Boolean>());
                                threadIds.put(groupId, Boolean.valueOf(isGroup));

                                // execute delete task
                                NCEDeleteProcedure task = new NCEDeleteProcedure(HalfPriceAndroidClientActivity.getInstance(), size, threadIds);
                                task.execute(threadIds);
                                task.listener = new NCEDeleteProcedure.NCEDeleteProcedureListener() {
                                    @Override
                                    public void onDeleteComplete() {
                                        HalfPriceAndroidClientActivity.messagesChanged = true;
                                        MessagesThreadView.shouldQueryThreadList = true;

                                        if (isGroup) {
                                            NCEMessageServiceImpl.getInstance().clearGroupMessages(groupId, false);
                                        } else {
                                            NCEMessageServiceImpl.getInstance().clearMessages(address, false);
                                        }

                                        SmsMmsUtils.cancelNotification(isGroup == true ? groupId : address, isGroup);
                                        MessagesManager.clearState();
                                        messagesManager.setState(1);

                                        NCEMessageServiceImpl.getInstance().clearConversation(address, groupId, false);
                                    }
                                };
                            }
                            break;
                        // Type 34 refreshes the welcome views on either button.
                        case 34:
                            SignUpActivity.getInstance().welcomeFragment.refreshViews();
                            break;
                    }
                    break;
                // Positive Button
                case DialogInterface.BUTTON_POSITIVE:
                    switch (dialogType) {
                        // The call log is enabled only if READ_PHONE_STATE is already granted.
                        // Otherwise the permission is requested with a settings fallback, using
                        // the denial message and the request codes shown.
                        case 1:

                            if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_PHONE_STATE)) {
                                NceAppSettings.Contacts.setCallLogEnabled(context, true);
                                RecentsDialog.needsPermissionRecheck = true;
                                VoopeeApplication.markRecentFirstSync();
                                RecentsDialog.activeInstance.onResume();
                            }else {
                                PermissionUtils.requestPermissionWithSettings(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.READ_PHONE_STATE,
                                        HalfPriceAndroidClientActivity.getInstance().getResources().getString(R.string.the_permission_was_denied), 803, 803, PermissionUtils.VIEW_CALL_SCREEN);
                            }

                            break;
                        case 2:
                            updateMessagingState(true);
                            break;
                        case 3:
                            SignUpActivity.getInstance().congratulationsFragment.startWaiting();
                            break;
                        case 4:
                            SignUpActivity.getInstance().welcomeFragment.openSignUpScreen();
                            break;
                        // Before registering again, types 5 and 16 reset the sync states to 1,
                        // clear the unread count and profile fields, and set the registration
                        // state to 2.
                        case 5:
                        case 16:
                            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                                Common.getInstance().setContactsSyncState(1);
                                Common.getInstance().setMessagesSyncState(1);
                                Common.getInstance().setMoodsSyncState(1);
                                Common.getInstance().setPresenceSyncState(1);
                                Common.getInstance().setUnreadCount(0);
                                Common.getInstance().setDisplayName("");
                                Common.getInstance().setStatusMessage("");
                                Common.getInstance().setLastRecentsInfo((RecentsInfo) null);
                                Common.getInstance().setAvatarPath("");
                                Common.getInstance().setRegistrationState(2);
                                if (SignUpActivity.getInstance() != null &&
                                        SignUpActivity.getInstance().welcomeFragment != null) {
                                    // When both the SIM-number setting and the out-of-band setting
                                    // are on, the code is requested at once, without reading the
                                    // typed number.
                                    if (SettingsProvider.GET_MSISDN_FROM_SIM && SettingsProvider.WITH_OOB) {
                                        SignUpActivity.getInstance().welcomeFragment.requestOobCode();
                                    } else {
                                        String phoneNum = WelcomeScreenFragment.getPhoneNumber();
                                        // && binds tighter than ||. With SIM reading off and a
                                        // sign-up instance present, the input dialog is therefore
                                        // shown even for a non-blank number. A null or blank
                                        // number also leads to it.
                                        if (SignUpActivity.getInstance() != null && !SettingsProvider.GET_MSISDN_FROM_SIM
                                                || phoneNum == null || phoneNum.trim().equals("")) {
                                            SignUpActivity.getInstance().welcomeFragment
                                                    .hasInputError = true;

                                            SignUpActivity.getInstance().welcomeFragment
                                                    .createPhoneInputDialog().show();
                                        } else {
                                            // Otherwise the number is normalized, stored, passed
                                            // to the service as both msisdn and user name, and
                                            // then the code is requested.
                                            String buffer = phoneNum;
                                            buffer = StringUtils.normalizeMsisdn(buffer);
                                            Common.getInstance().setMsisdn(buffer);
                                            SignUpActivity.getInstance().welcomeFragment.halfPriceService.setMsisdn(Common.getInstance().getMsisdn());
                                            SignUpActivity.getInstance().welcomeFragment.halfPriceService.setProfileUserName(Common.getInstance().getMsisdn());
                                            SignUpActivity.getInstance().welcomeFragment.requestOobCode();
                                        }
                                    }
                                }
                            } else {
                                // Without a network, a type 11 dialog is shown instead, with an
                                // uppercased OK label and an empty negative label.
                                GenericMaterialDialog noInternetDialog = new GenericMaterialDialog(context).setDialogType(11);
                                title = VoopeeApplication.getAppContext().getString(R.string.no_internet_connection);
                                noInternetDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                noInternetDialog.negativeText = "";
                                noInternetDialog
                                        .setIcon(R.drawable.ic_alert_icon)
                                        .setMessage(VoopeeApplication.getAppContext().getString(R.string.requires_internet_connection_to_register))
                                        .show();
                            }
                            break;
                        // Type 6 runs the same registration path as types 5 and 16, but without
                        // resetting the sync states or profile fields first.
                        case 6:
                            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                                Common.getInstance().setRegistrationState(2);
                                if (SignUpActivity.getInstance() != null &&
                                        SignUpActivity.getInstance().welcomeFragment != null) {
                                    if (SettingsProvider.GET_MSISDN_FROM_SIM && SettingsProvider.WITH_OOB) {
                                        SignUpActivity.getInstance().welcomeFragment.requestOobCode();
                                    } else {
                                        String phoneNum = WelcomeScreenFragment.getPhoneNumber();
                                        if (SignUpActivity.getInstance() != null && !SettingsProvider.GET_MSISDN_FROM_SIM
                                                || phoneNum == null || phoneNum.trim().equals("")) {
                                            SignUpActivity.getInstance().welcomeFragment
                                                    .hasInputError = true;

                                            SignUpActivity.getInstance().welcomeFragment
                                                    .createPhoneInputDialog().show();
                                        } else {
                                            String buffer = phoneNum;
                                            buffer = StringUtils.normalizeMsisdn(buffer);
                                            Common.getInstance().setMsisdn(buffer);
                                            SignUpActivity.getInstance().welcomeFragment.halfPriceService.setMsisdn(Common.getInstance().getMsisdn());
                                            SignUpActivity.getInstance().welcomeFragment.halfPriceService.setProfileUserName(Common.getInstance().getMsisdn());
                                            SignUpActivity.getInstance().welcomeFragment.requestOobCode();
                                        }
                                    }
                                }
                            } else {
                                GenericMaterialDialog noInternetDialog = new GenericMaterialDialog(context).setDialogType(11);
                                title = VoopeeApplication.getAppContext().getString(R.string.no_internet_connection);
                                noInternetDialog.positiveText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                noInternetDialog.negativeText = "";
                                noInternetDialog
                                        .setIcon(R.drawable.ic_alert_icon)
                                        .setMessage(VoopeeApplication.getAppContext().getString(R.string.requires_internet_connection_to_register))
                                        .show();
                            }
                            break;
                        case 7:
                            if (SignUpActivity.getInstance() != null) {
                                SignUpActivity.getInstance().finish();
                            }
                            break;
                        case 8:
                            if (context instanceof PhoneBookAccessActivity) {
                                ((PhoneBookAccessActivity) context).requestPhoneNumbers();
                            }
                            break;
                        case 9:
                            SignUpActivity.getInstance().numberSelectionFragment.signUp();
                            break;
                        case 11:
                            // Acts only when the shared context is a MoodsPostActivity, telling
                            // that screen there is no connection.
                            if (!(context instanceof SignUpActivity) && context instanceof MoodsPostActivity) {
                                MoodsPostActivity.getInstance().onNoConnection();
                            }
                            break;
                        case 12:
                            HalfPriceAndroidClientActivity.getInstance().moreManager.confirmAction();
                            break;
                        // Accepting stores the current version code as the sync version, then
                        // resets the main views, the current address and the session before
                        // loading the first page of messages.
                        case 13:
                            NceAppSettings.Messaging.setSyncVersion(VoopeeApplication.getAppVersionCode());
                            HalfPriceAndroidClientActivity.getInstance().showMainViews(false);
                            HalfPriceAndroidClientActivity.getInstance().currentAddress = null;
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 1;
                            HalfPriceAndroidClientActivity.getInstance().resetSession();
                            HalfPriceAndroidClientActivity.getInstance().
                                    messagesManager.loadLastMessagesPage();
                            break;
                        case 14:
                            SignUpActivity.getInstance().mandatoryDataFragment.validateMandatoryData();
                            break;
                        case 15:
                            // The phone book picker opens from the top-up view when the context is
                            // the main activity, and from the sign-up fragment otherwise.
                            if (context instanceof HalfPriceAndroidClientActivity) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.topUpView.phoneBookDialog.launch();
                            } else {
                                SignUpActivity.getInstance().congratulationsFragment.phoneBookDialog.launch();
                            }
                            break;
                        case 18:
                            // Type 18 retries the photo sync only with a network. Without one, it
                            // shows a snackbar message on the main content frame.
                            if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {
                                if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                HalfPriceAndroidClientActivity.getInstance().moreManager != null && HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment != null){
                                    HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment.syncProfilePhoto(false);
                                }
                            } else {
                                SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131625571);
                            }
                            break;
                        case 19:
                            if (HalfPriceAndroidClientActivity.getInstance() != null &&
                            HalfPriceAndroidClientActivity.getInstance().myConnectionsDialog != null) {
                                NCEPresenceServiceImpl.refreshPresence();
                            }
                            break;
                        case 20:

                            if (HalfPriceAndroidClientActivity.getInstance() != null &&
                                HalfPriceAndroidClientActivity.getInstance().moreManager != null && HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment != null){
                                // Type 20 passes true here, while type 18 passes false.
                                HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment.syncProfilePhoto(true);
                            }
                            break;
                        case 23:
                            // Acts only for the page and more-manager state values shown. Top-up
                            // state 0 opens the top-up screen. Top-up state 4 resets the saved
                            // transfer amount to "0", clears the recipient fields and refreshes
                            // the balance.
                            if (HalfPriceAndroidClientActivity.getInstance().currentPage == 5 &&
                                     HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4) {
                                if (Common.getInstance().getTopUpState() == 0) {
                                    if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager != null) {
                                        HalfPriceAndroidClientActivity.getInstance().moreManager.showTopUp();
                                    }
                                } else if (Common.getInstance().getTopUpState() == 4) {
                                    Prefs.putString(TransferView.amountKey, "0");
                                    Prefs.putString(TransferView.recipientNameKey, "");
                                    Prefs.putString(TransferView.recipientNumberKey, "");
                                    HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.updateBalance(true);
                                }
                            }

                            break;
                        case 24:
                            HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.startTransfer();
                            break;
                        case 29:
                            SignUpActivity.getInstance().finish();
                            break;
                        case 30:
                            SignUpActivity.getInstance().finish();
                            break;
                        case 32:
                            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView != null){
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView.saveChanges();
                            }
                            break;
                        case 33: {
                            // Deletes the selected threads first, then clears the shared messages
                            // state and sets the manager back to state 1.
                            MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                            messagesManager.threadView.deleteSelectedThreads();
                            MessagesManager.clearState();
                            messagesManager.setState(1);
                            break;
                        }
                        case 34:
                            SignUpActivity.getInstance().welcomeFragment.refreshViews();
                            break;
                        case 38:
                            // Sets the sign-up step to 11 and switches to fragment 1, but only
                            // while the sign-up activity exists.
                            if (SignUpActivity.getInstance() != null) {
                                Common.getInstance().setSignUpStep(11);
                                SignUpActivity.getInstance().showFragment(1);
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
