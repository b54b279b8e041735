/*
 * Shows a small activity styled as a dialog, whose title, message, button labels and behaviour
 * come from static fields rather than from the launching intent. show2 writes those fields and
 * then starts the activity. onCreate reads dialogType to choose which buttons and icon appear.
 * onClick switches on the same dialogType to run a follow-up action in the sign-up flow, the
 * messaging screens, the profile photo, presence or the top-up and transfer screens. The visible
 * and resumed flags let other code ask whether the dialog is on screen, and dismiss resets the
 * configuration before finishing. All configuration is static, so only one dialog's setup exists
 * at a time, and a second show2 call overwrites the texts and type of the first.
 */
package ph.privivex.nce;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.background.NCEDeleteProcedure;
import ph.privivex.nce.calllogs.RecentsInfo;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCEMoodServiceImpl;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.more.TransferView;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myconnections.ConfirmationDialog;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.PhoneBookAccessActivity;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;
import ph.privivex.nce.webservice.UploadPhotoWSClient;

/**
 * Activity-based dialog driven entirely by the static configuration below; it handles clicks on
 * both action buttons and the OK button itself.
 */
public class GenericDialog extends NCEBaseActivity implements
        View.OnClickListener {

    private static final String simpleName = GenericDialog.class.getSimpleName();
    /**
     * The context given to show2. onClick casts it to SignUpActivity, PhoneBookAccessActivity or
     * HalfPriceAndroidClientActivity depending on dialogType, so callers using those types must
     * pass a matching activity. dismiss does not clear it, so code that runs right after dismiss
     * can still use it.
     */
    private static Context context;
    private static String titleText;
    private static String messageText;
    private static String negativeButtonText;
    private static String positiveButtonText;
    /**
     * Integer code that selects both the layout tweaks in onCreate and the action in onClick.
     * dismiss resets it to 0, which matches no case, so it takes the default branches.
     */
    private static int dialogType;
    /**
     * Set in onDestroy and not cleared anywhere in this class; onTouchEvent reads it.
     */
    public static boolean destroyed;
    /**
     * True from the end of onCreate until dismiss; exposed through isShowing.
     */
    public static boolean visible = false;
    /**
     * Follows the activity lifecycle: set in onCreate and onResume, cleared in onPause, dismiss
     * and onDestroy. Exposed through isDialogResumed.
     */
    public static boolean resumed = false;
    private ImageView iconView;
    private RelativeLayout buttonContainer;
    private Button positiveButton;
    private Button negativeButton;
    private Button okButton;
    private TextView titleView;
    private TextView messageView;

    /**
     * Updates the messaging badge setting for both answers of type 2. The work is posted to the
     * main activity's UI thread, so nothing happens when no main activity instance exists.
     */
    private static void adjustMessagingBadge(final Context context,
            final boolean messageBadgeEnable) {
        HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Marks syncing as done and flags the thread view so it picks up the changed
                    // setting next time it checks.
                    VoopeeApplication.setAlreadySynced();
                    MessagesThreadView.isSettingsChanged = true;

                    // The app version code is stored with a sign. With version code 57, enabling
                    // stores 57 and disabling stores -57.
                    int val = VoopeeApplication.getAppVersionCode();

                    // the sign of the stored value tells whether the badge is enabled
                    NceAppSettings.Messaging.setBadgeSetting(messageBadgeEnable ? val : -val);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the no-title feature to be requested before any content is set, so this
        // comes before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        // The dialog theme is applied before the layout is inflated so the views pick it up.
        ThemeUtils.applyDialogTheme(this);

        setContentView(R.layout.activity_generic_dialog);

        // The views are looked up once and kept in fields; onClick only compares view ids and does
        // not touch these fields except positiveButton.
        this.iconView = (ImageView) findViewById(R.id.imageView1);
        this.buttonContainer = (RelativeLayout) findViewById(R.id.buttonContainer);
        this.positiveButton = (Button) findViewById(R.id.button1);
        this.negativeButton = (Button) findViewById(R.id.button2);
        this.titleView = (TextView) findViewById(R.id.textViewTitle);
        this.messageView = (TextView) findViewById(R.id.textViewMessage);
        this.okButton = (Button) findViewById(R.id.btnOk);

        this.positiveButton.setOnClickListener(this);
        this.negativeButton.setOnClickListener(this);
        this.okButton.setOnClickListener(this);

        // The positive button's layout params are read once and changed in place for the
        // single-button types. The Relative and Linear branches cover both parent layout types the
        // layout might use.
        ViewGroup.LayoutParams params = this.positiveButton.getLayoutParams();

        // single-button dialogs hide the negative button and center the positive one
        switch (dialogType) {
            // Type 1 keeps the icon hidden but drops the negative button. Zeroing the margins and
            // centering the container puts the positive button alone in the middle.
            case 1:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            // Types 4, 5 and 6 only reveal the icon and keep both buttons.
            case 4:
                this.iconView.setVisibility(View.VISIBLE);
                break;
            case 5:
                this.iconView.setVisibility(View.VISIBLE);
                break;
            case 6:
                this.iconView.setVisibility(View.VISIBLE);
                break;
            // Types 7, 11 and 16, like 25 to 29 below, show the icon together with a single
            // centered positive button.
            case 7:
                this.iconView.setVisibility(View.VISIBLE);
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            case 11:
                this.iconView.setVisibility(View.VISIBLE);
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            // Types 12, 13, 21 and 30 use the single-button layout without the icon.
            case 12:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            case 13:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            case 16:
                this.iconView.setVisibility(View.VISIBLE);
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            case 21:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            // Type 23 first widens the window to the display width less 40dp, then falls through
            // to the single-button layout it shares with 22, 33 and 100.
            case 23:
                // get Width of device
                Window window = getWindow();
                if (window != null) {
                    window.setLayout(
                            VoopeeApplication.getAppContext().getResources().getDisplayMetrics().widthPixels
                                    - Utils.dpToPx(40),
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Pan mode shifts the window when the soft keyboard opens instead of resizing
                    // it.
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
                // falls through
            case 22:
            case 33:
            case 100:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            // Types 25 to 29 share the icon plus single-button layout.
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                this.iconView.setVisibility(View.VISIBLE);
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            case 30:
                this.negativeButton.setVisibility(View.GONE);
                if (params instanceof RelativeLayout.LayoutParams) {
                    RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                } else if (params instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) params;
                    params2.setMargins(0, 0, 0, 0);
                    this.positiveButton.setLayoutParams(params2);
                }
                this.buttonContainer.setGravity(Gravity.CENTER);
                break;
            // Any other type, such as 2, 3, 8 or 31, keeps both buttons and leaves the icon as the
            // layout defines it.
            default:
                break;
        }

        // A null or empty title hides the title view entirely, so no blank header space remains.
        if (TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }

        // A null message shows as empty text, since TextView treats null as an empty string.
        messageView.setText(messageText);

        // Null labels keep the text from the layout. show2 sets both labels to null, so dialogs it
        // launches use the layout's labels.
        if (positiveButtonText != null)
            positiveButton.setText(positiveButtonText);

        if (negativeButtonText != null)
            negativeButton.setText(negativeButtonText);

        // Both flags are raised only after the views are set up.
        visible = true;
        resumed = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    /**
     * Lets other code check whether the dialog is in the foreground; this reads the static flag,
     * not a live activity.
     */
    public static boolean isDialogResumed() {
        return resumed;
    }

    /**
     * True between onCreate and dismiss, even while paused.
     */
    public static boolean isShowing() {
        return visible;
    }

    /**
     * Stores the configuration in static fields first, because the new activity reads them in
     * onCreate and the intent carries no extras. It also clears both button labels, so labels from
     * an earlier dialog do not carry over.
     */
    private static void show2(Context context, String titleText, String messageText, int dialogType) {
        GenericDialog.context = context;
        GenericDialog.titleText = titleText;
        GenericDialog.messageText = messageText;
        GenericDialog.negativeButtonText = null;
        GenericDialog.positiveButtonText = null;
        GenericDialog.dialogType = dialogType;

        // Prefers the service from SipManager as the launcher when there is one; otherwise the
        // given context starts it. FLAG_ACTIVITY_NEW_TASK is needed when the launcher is not an
        // activity, and NO_ANIMATION suppresses the transition.
        if (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null)
            SipManager.getInstance().getHalfPriceService().startActivity(
                    new Intent(context, GenericDialog.class)
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_NO_ANIMATION
                            ));
        else
            context.startActivity(new Intent(context, GenericDialog.class)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every time the activity starts, the window gets a fixed width of 268dp and a height that
        // wraps the content.
        int structureWidth = Utils.dpToPx(268);

        getWindow().setLayout(structureWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same pan behaviour for the soft keyboard as in the type 23 setup.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Cases that return have dismissed the dialog themselves, while cases that break reach the
     * dismiss call at the end. Clicks on any view other than the three buttons are ignored.
     */
    @Override
    public void onClick(View view) {
        // The positive button and the OK button share one set of actions.
        if (view.getId() == R.id.button1 || view.getId() == R.id.btnOk) {
            switch (dialogType) {
                // Type 1 turns on contact sync and records the first sync, then breaks so the
                // final dismiss closes the dialog.
                case 1:
                    NceAppSettings.Contacts.setSyncEnabled(context, true);
                    VoopeeApplication.markRecentFirstSync();
                    break;
                case 2:
                    // Dismissing first resets the statics; the badge update is then posted to the
                    // main activity.
                    dismiss();
                    adjustMessagingBadge(getApplicationContext(), true);
                    return;
                case 3:
                    // Type 3 hands control back to the sign-up congratulations step; the context
                    // must be a SignUpActivity.
                    dismiss();
                    ((SignUpActivity) context).congratulationsFragment.done();
                    return;
                case 4:
                    dismiss();
                    WelcomeScreenFragment.openSignUpScreen();
                    return;
                case 5:
                // Types 5 and 16 need a connection. When online, they reset the stored profile
                // fields to defaults, move the sign-up state to 2 and go on to request the
                // out-of-band code. When offline, they swap this dialog for a type 11 dialog
                // asking for a data connection.
                case 16:
                    if (NetworkUtils.isConnected(
                            VoopeeApplication.getAppContext())) {
                        dismiss();
                        Common.getInstance().setMessagingEnabled(1);
                        Common.getInstance().setPresenceEnabled(1);
                        Common.getInstance().setNotificationsEnabled(1);
                        Common.getInstance().setSoundEnabled(1);
                        Common.getInstance().setSyncStatus(0);
                        Common.getInstance().setUserName("");
                        Common.getInstance().setUserEmail("");
                        Common.getInstance().setLastRecent((RecentsInfo) null);
                        Common.getInstance().setUserStatus("");
                        Common.getInstance().setSignUpState(2);

                        // When the number comes from the SIM and OOB is enabled, the code is
                        // requested right away without reading a typed number.
                        if (SettingsProvider.GET_MSISDN_FROM_SIM && SettingsProvider.WITH_OOB) {
                            ((SignUpActivity) context).welcomeFragment.requestOobCode();
                            return;
                        }
                        String receivedHPN = WelcomeScreenFragment.getPhoneNumber();

                        // The phone input dialog reopens if a sign-up activity exists and the
                        // number does not come from the SIM, whatever number was typed, or if the
                        // number is null or blank. With GET_MSISDN_FROM_SIM true, WITH_OOB false
                        // and the number "  ", trim gives "", so the input dialog opens.
                        if ((SignUpActivity.getInstance() != null && !SettingsProvider.GET_MSISDN_FROM_SIM)
                                || receivedHPN == null
                                || receivedHPN.trim().equals("")) {
                            ((SignUpActivity) context).welcomeFragment.hasInputError = true;
                            ((SignUpActivity) context).welcomeFragment
                                    .createPhoneInputDialog()
                                    .show();
                            return;
                        }
                        // The typed number is converted to tel form and stored. The stored value,
                        // not the raw input, is then passed to the service as both the selected
                        // number and the MSISDN before the code is requested.
                        String receivedTELHPN = StringUtils.toTelNumber(receivedHPN);
                        Common.getInstance().setPhoneNumber(receivedTELHPN);
                        ((SignUpActivity) context).welcomeFragment.halfPriceService
                                .setSelectedNumber(Common.getInstance().getPhoneNumber());
                        ((SignUpActivity) context).welcomeFragment.halfPriceService
                                .setMsisdn(Common.getInstance().getPhoneNumber());
                        ((SignUpActivity) context).welcomeFragment.requestOobCode();
                        return;
                    }
                    // Offline path: dismiss finishes this instance and clears the statics. show2
                    // then writes new ones and starts a fresh instance of type 11, whose positive
                    // button finishes the sign-up activity.
                    dismiss();
                    show2(context,
                            VoopeeApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.text_connect_to_data_connection_title),
                            VoopeeApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.text_connect_to_data_connection),
                            11);
                    return;
                // Type 6 repeats the online flow of type 5, but only moves the sign-up state to 2
                // and keeps the other stored profile fields.
                case 6:
                    if (NetworkUtils.isConnected(
                            VoopeeApplication.getAppContext())) {
                        dismiss();
                        Common.getInstance().setSignUpState(2);

                        if (SettingsProvider.GET_MSISDN_FROM_SIM && SettingsProvider.WITH_OOB) {
                            ((SignUpActivity) context).welcomeFragment.requestOobCode();
                            return;
                        }
                        String receivedHPN = WelcomeScreenFragment.getPhoneNumber();

                        if ((SignUpActivity.getInstance() != null && !SettingsProvider.GET_MSISDN_FROM_SIM)
                                || receivedHPN == null
                                || receivedHPN.trim().equals("")) {
                            ((SignUpActivity) context).welcomeFragment.hasInputError = true;
                            ((SignUpActivity) context).welcomeFragment
                                    .createPhoneInputDialog()
                                    .show();
                            return;
                        }
                        String receivedTELHPN = StringUtils.toTelNumber(receivedHPN);
                        Common.getInstance().setPhoneNumber(receivedTELHPN);
                        ((SignUpActivity) context).welcomeFragment.halfPriceService
                                .setSelectedNumber(Common.getInstance().getPhoneNumber());
                        ((SignUpActivity) context).welcomeFragment.halfPriceService
                                .setMsisdn(Common.getInstance().getPhoneNumber());
                        ((SignUpActivity) context).welcomeFragment.requestOobCode();
                        return;
                    }
                    dismiss();
                    show2(context,
                            VoopeeApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.text_connect_to_data_connection_title),
                            VoopeeApplication
                                    .getAppContext()
                                    .getString(
                                            R.string.text_connect_to_data_connection),
                            11);
                    return;
                case 7:
                    // Type 7 closes the sign-up activity.
                    dismiss();
                    ((SignUpActivity) context).finish();
                    return;
                case 8:
                    dismiss();
                    // The phone numbers come from the phone book screen if that launched the
                    // dialog, otherwise from the number selection step of sign-up.
                    if (context instanceof PhoneBookAccessActivity) {
                        ((PhoneBookAccessActivity) context).requestPhoneNumbers();
                        return;
                    }
                    ((SignUpActivity) context).numberSelectionFragment.getNumbers();
                    return;
                case 9:
                    dismiss();
                    ((SignUpActivity) context).numberSelectionFragment.refresh();
                    return;
                case 11:
                    dismiss();
                    ((SignUpActivity) context).finish();
                    return;
                // Type 12 opens the badge list through the main activity's more manager; it
                // expects the main activity to exist.
                case 12:
                    dismiss();
                    HalfPriceAndroidClientActivity.getInstance().moreManager
                            .openBadgeList();
                    return;
                case 13:
                    getApplicationContext();
                    // Stores the positive version code, which by the sign convention above means
                    // the badge is enabled. It then switches the main activity to the messages
                    // list: main views hidden, address cleared, state 1 and the last page
                    // reloaded. After that it breaks to the final dismiss.
                    NceAppSettings.Messaging.setBadgeSetting(VoopeeApplication.getAppVersionCode());
                    HalfPriceAndroidClientActivity.getInstance()
                            .showMainViews(false);
                    HalfPriceAndroidClientActivity.getInstance().currentAddress = null;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager.state = 1;
                    HalfPriceAndroidClientActivity.getInstance().messagesManager
                            .loadLastMessagesPage();
                    break;
                // Type 14 starts the sign-up sync step.
                case 14:
                    dismiss();
                    ((SignUpActivity) context).syncFragment.startSync();
                    return;
                case 15:
                    dismiss();
                    // Resets the top-up form on the main activity if that launched the dialog,
                    // otherwise the form in the sign-up congratulations step.
                    if (context instanceof HalfPriceAndroidClientActivity) {
                        ((HalfPriceAndroidClientActivity) context).moreManager.topUpView.inputForm.reset();
                        return;
                    }
                    ((SignUpActivity) context).congratulationsFragment.inputForm.reset();
                    return;
                case 17:
                    dismiss();
                    return;
                case 18:
                    // Type 18 dismisses first. When online it syncs the profile photo with false,
                    // if the main activity, its more manager and the info fragment all exist. When
                    // offline it shows a snackbar anchored to the positive button.
                    dismiss();
                    if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                        if (HalfPriceAndroidClientActivity.getInstance() != null
                                && HalfPriceAndroidClientActivity.getInstance().moreManager != null
                                && HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment != null) {
                            HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment
                                    .syncProfilePhoto(false);
                        }
                        return;
                    }
                    SnackBarManager.show(positiveButton, 2131625571);
                    return;
                case 19:
                    dismiss();
                    // Presence is refreshed only while the main activity holds a connections
                    // dialog.
                    if (HalfPriceAndroidClientActivity.getInstance() != null
                            && HalfPriceAndroidClientActivity.getInstance().myConnectionsDialog != null) {
                        NCEPresenceServiceImpl.refreshPresence();
                    }
                    return;
                case 20:
                    dismiss();
                    if (HalfPriceAndroidClientActivity.getInstance() != null
                            && HalfPriceAndroidClientActivity.getInstance().moreManager != null
                            && HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment != null) {
                        // Same null chain as type 18, but the photo sync is called with true.
                        HalfPriceAndroidClientActivity.getInstance().moreManager.myInfoFragment
                                .syncProfilePhoto(true);
                    }
                    return;
                case 23:
                    // Acts only when the main activity is on tab 5 with its more manager in state
                    // 4. Pending action 0 reopens the top-up view if it exists. Pending action 4
                    // resets the saved transfer amount to "0", clears the recipient and refreshes
                    // the balance. The dialog is dismissed in every case.
                    if (HalfPriceAndroidClientActivity.getInstance().currentTab == 5
                            && HalfPriceAndroidClientActivity.getInstance().moreManager.state == 4) {
                        if (Common.getInstance().getPendingAction() == 0) {
                            new StringBuilder("getTopUpView :: ")
                                    .append(HalfPriceAndroidClientActivity.getInstance().moreManager.topUpView);
                            if (HalfPriceAndroidClientActivity.getInstance().moreManager.topUpView != null) {
                                HalfPriceAndroidClientActivity.getInstance().moreManager.showTopUpView();
                            }
                        } else if (Common.getInstance().getPendingAction() == 4) {
                            Prefs.putString(TransferView.amountKey, "0");
                            Prefs.putString(TransferView.recipientNumberKey, "");
                            Prefs.putString(TransferView.recipientNameKey, "");
                            HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.updateBalance(true);
                        }
                    }
                    dismiss();
                    return;
                case 24:
                    // Type 24 cancels the transfer view on the main activity.
                    dismiss();
                    HalfPriceAndroidClientActivity.getInstance().moreManager.transferView.cancel();
                    return;
                // Types 25 to 29 all end by closing the sign-up activity.
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    dismiss();
                    ((SignUpActivity) context).finish();
                    return;
                case 30:
                    dismiss();
                    return;
                case 32:
                    dismiss();
                    // The selected threads are deleted only if the thread view exists.
                    if (HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView != null) {
                        HalfPriceAndroidClientActivity.getInstance().messagesManager.threadView.deleteSelectedThreads();
                    }
                    return;
                case 33: {
                    // Type 33 deletes the selected threads before clearing the messages state and
                    // returning the manager to state 1, so the deletion still sees the current
                    // selection.
                    dismiss();
                    MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                    messagesManager.threadView.deleteSelectedThreads();
                    MessagesManager.clearState();
                    messagesManager.setState(1);
                    return;
                }
                case 100:
                    dismiss();
                    return;
                default:
                    dismiss();
                    return;
            }
        } else if (view.getId() == R.id.button2) {
            switch (dialogType) {
                case 1:
                    dismiss();
                    return;
                case 2:
                    dismiss();
                    adjustMessagingBadge(getApplicationContext(), false);
                    return;
                case 3:
                    dismiss();
                    return;
                case 4:
                    dismiss();
                    ((SignUpActivity) context).finish();
                    return;
                case 5:
                    // Declining type 5 replaces this dialog with an error dialog of type 6. Its
                    // positive button retries the code request, and its negative button restarts
                    // into the main activity.
                    dismiss();
                    show2(context, VoopeeApplication.getAppContext()
                            .getString(R.string.text_info_error_occurred_title), VoopeeApplication
                            .getAppContext().getString(R.string.text_info_error_occurred),
                            6);
                    return;
                case 6: {
                    // Sets sign-up state 1 and start page 9, then launches the main activity.
                    // NEW_TASK together with CLEAR_TASK replaces the existing task. It breaks to
                    // the final dismiss.
                    Common.getInstance().setSignUpState(1);
                    Common.getInstance().setStartPage(9);
                    Intent intent = new Intent(this, HalfPriceAndroidClientActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    startActivity(intent);
                    break;
                }
                case 7:
                    dismiss();
                    return;
                case 8:
                    dismiss();
                    return;
                case 9:
                case 30:
                    dismiss();
                    return;
                case 10:
                    dismiss();
                    return;
                case 11:
                    dismiss();
                    return;
                case 12:
                    dismiss();
                    return;
                case 14:
                    dismiss();
                    return;
                case 15:
                    dismiss();
                    return;
                case 16:
                    dismiss();
                    return;
                case 17:
                    dismiss();
                    // Declining type 17 drops the mood waiting to be applied.
                    NCEMoodServiceImpl.getInstance().pendingMood = null;
                    return;
                case 18:
                    // Clears the pending photo update flag, then breaks to the final dismiss.
                    Common.getInstance().setPhotoUpdatePending(false);
                    break;
                case 19:
                    dismiss();
                    // Declining type 19 clears the pending confirmation and the scan flag of the
                    // connections dialog.
                    ConfirmationDialog.clearPending();
                    MyConnectionsDialog.resetScanPending();
                    return;
                case 20:
                    // Declining type 20 clears the retry flag and resets the upload retry counter,
                    // so a later upload starts counting again.
                    Common.getInstance().setPhotoRetryPending(false);
                    dismiss();
                    UploadPhotoWSClient.resetRetryCounter();
                    return;
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                    dismiss();
                    return;
                case 31:
                    // Type 31 deletes the thread open in the details view, but only when the main
                    // activity, its messages manager and the details view all exist. The dialog is
                    // dismissed either way.
                    if (HalfPriceAndroidClientActivity.getInstance() != null
                            && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                            && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                        // The manager, address and group id are captured in final locals, because
                        // the completion listener runs later, after this dialog has finished.
                        final MessagesManager messagesManager = HalfPriceAndroidClientActivity
                                .getInstance().messagesManager;
                        final String currentAddress2 = messagesManager.smsDetailsView
                                .getCurrentAddress2();
                        // The thread counts as a group when its group id is non-empty.
                        final boolean isGroup2 = !TextUtils
                                .isEmpty(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView
                                        .getCurrentGroupId2()) ? true : false;
                        final String currentGroupId2 = HalfPriceAndroidClientActivity
                                .getInstance().messagesManager.smsDetailsView
                                        .getCurrentGroupId2();
                        // The adapter's current item count is passed to the delete procedure with
                        // the arguments.
                        int itemCount = SMSDetailsView.getThreadAdapter().getItemCount();
                        // The map has a single entry: the group id, which may be null for a
                        // non-group thread, mapped to the group flag.
                        Map<String, Boolean> args = Collections
                                .synchronizedMap(new HashMap<String, Boolean>());
                        args.put(currentGroupId2, isGroup2);
                        NCEDeleteProcedure procedure = new NCEDeleteProcedure(
                                HalfPriceAndroidClientActivity.getInstance(), itemCount, args);
                        procedure.execute(args);
                        procedure.listener = new NCEDeleteProcedure.NCEDeleteProcedureListener() {
                            @Override
                            public void onComplete() {
                                // Marks the deletion so the thread list is queried again.
                                HalfPriceAndroidClientActivity.threadsDeleted = true;
                                MessagesThreadView.shouldQueryThreadList = true;
                                // clear the thread from the in-memory store
                                if (isGroup2) {
                                    NCEMessageServiceImpl.getInstance()
                                            .deleteGroupThread(
                                                    currentGroupId2,
                                                    false);
                                } else {
                                    NCEMessageServiceImpl.getInstance()
                                            .deleteThread(
                                                    currentAddress2,
                                                    false);
                                }
                                // Stored messages are deleted by group id for a group and by
                                // address otherwise, matching the in-memory deletion above.
                                SmsMmsUtils.deleteThreadMessages(
                                        (isGroup2) ? currentGroupId2
                                                : currentAddress2,
                                        isGroup2);
                                // Resets the messages state to the list, then clears the thread
                                // statistics for both the address and the group id.
                                MessagesManager.clearState();
                                messagesManager.setState(1);
                                NCEMessageServiceImpl.getInstance()
                                        .clearThreadStats(
                                                currentAddress2,
                                                currentGroupId2,
                                                false);
                            }
                        };
                    }
                    dismiss();
                    return;
                default:
                    break;
            }
        } else {
            return;
        }
        // Reached only by cases that break, such as positive types 1 and 13 and negative types 6
        // and 18.
        dismiss();
    }

    /**
     * Closes the dialog and resets every static setting except context, so isShowing and
     * isDialogResumed turn false and a later show2 starts clean. Because it is final, subclasses
     * cannot skip this reset.
     */
    public final void dismiss() {
        resumed = false;
        visible = false;
        titleText = null;
        messageText = null;
        negativeButtonText = null;
        positiveButtonText = null;
        dialogType = 0;

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back only closes types 32 and 22. super is not called, so for every other type the back
        // key leaves the dialog open and the user must pick a button.
        if (dialogType == 32
                || dialogType == 22) {
            dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Lowers resumed once more, covering a destroy that did not pass through dismiss.
        resumed = false;
        destroyed = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        new StringBuilder("onTouchEvent :: ").append(destroyed);

        // Touches count as handled only once destroyed is set and the superclass also handles
        // them; until then this returns false.
        return destroyed && super.onTouchEvent(event);
    }

}
