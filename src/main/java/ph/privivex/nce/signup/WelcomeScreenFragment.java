/*
 * Drives the first sign-up page: terms acceptance, then phone verification. The fragment builds a
 * SIM identifier (oobCode). It either asks the sign-up server for an SMS destination and texts the
 * code there (OobSubscriber, then sentReceiver), or it skips the SMS. It then requests a GetCode
 * over HTTP or signs up over SIP, as the SettingsProvider flags choose. A 60-second timer in the
 * static timeoutTimer slot guards each wait. progressDialog, timedOut, oobCode and the retry and
 * error counters are shared with those timers and with OobSubscriber. handleSipState turns the
 * resulting SipManagerState into the next screen or an error dialog.
 */
package ph.privivex.nce.signup;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.SignUpIdentifierTable;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.more.dialogs.PopUpDialog;
import ph.privivex.nce.signup.model.OOBModel;
import ph.privivex.nce.signup.network.RestClient;
import ph.privivex.nce.signup.network.SignUpService;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sip.SipRequestState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;
import ph.privivex.nce.webservice.MyInfo;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

// on-boarding procedure page with 3 submenu
public class WelcomeScreenFragment extends OptimizedFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    public static boolean isOobInProgress = false;
    /**
     * Page selectors for showWebPage; any other value shows the dialog without loading a new page.
     */
    public static int TERMS_PAGE = 0;
    public static int PRIVACY_PAGE = 1;
    public static int DATA_PAGE = 2;
    /**
     * Shared with the timers, OobSubscriber and the sent receiver. Each of them shows it only when
     * it is missing or hidden, and any of them may dismiss it; onDestroy also clears the
     * reference.
     */
    static ProgressDialog progressDialog;
    private static WelcomeScreenFragment instance;
    /**
     * Holds whichever countdown is running (GetCodeTimer, SmsTimeoutTimer or SentTimeoutTimer).
     * Every site that starts one cancels the previous one first, and cancelOobRequest nulls the
     * slot.
     */
    static CountDownTimer timeoutTimer;
    /**
     * Holds the SIM-based identifier from getSimIdentifier, empty when the SIM is not ready. It is
     * the OOB SMS text, the UDID in GetCode requests, the key deleted from SignUpIdentifierTable
     * once sign-up moves on, and a field in most analytics events.
     */
    static String oobCode;
    /**
     * Set by onCreateView so refreshViews can rebind the same layout; cleared in onDestroy.
     */
    static View rootView;
    // Web page dialog
    private AlertDialog webDialog;
    private WebView webView;
    // Input phone number dialog
    private View dialogView;
    private PopUpDialog popUpDialog;
    private InputMethodManager inputMethodManager;
    /**
     * Created once in initViews, registered by OobSubscriber on each destination reply, and
     * unregistered by the SMS timeouts and onDestroy.
     */
    BroadcastReceiver sentReceiver = null;
    BroadcastReceiver deliveredReceiver = null;
    private GenericDialog firstDialog;
    private GenericDialog secondDialog;
    private GenericDialog thirdDialog;
    private GenericDialog fourthDialog;
    private TextView termsLink;
    private TextView privacyLink;
    private CheckBox optInCheckBox;
    private CheckBox acceptCheckBox;
    private CheckBox marketingCheckBox;
    private RelativeLayout introLayout;
    private LinearLayout acceptLayout;
    private TextView titleText;
    private TextView subtitleText;
    private TextView noteText;
    private SharedPreferences preferences;
    /**
     * Cleared on every timer tick and set when a timer finishes; GetCode replies that arrive while
     * it is set are dropped.
     */
    static boolean timedOut = false;
    private final int defaultMode = 0;
    public HalfPriceService halfPriceService = null;
    /**
     * These broadcast actions are shared by the SMS PendingIntents and the receivers'
     * IntentFilters in OobSubscriber, so changing one side alone stops the results from arriving.
     */
    String sentAction = "SMS_SENT";
    String deliveredAction = "SMS_DELIVERED";
    /**
     * True between onStart and onStop. The timers and the sent receiver only raise the progress
     * dialog while it holds, except the receiver when no dialog exists yet.
     */
    boolean isStarted = false;
    /**
     * Starts true and is set again by onStop, so onResume checks permissions after creation and
     * after each return from the background. It is cleared once the permission dialog is shown.
     */
    private boolean wasStopped = true;
    /**
     * Set when the phone dialog is confirmed with an empty number; cleared on a valid submit, a
     * cancel or an offline confirm.
     */
    public boolean hasInputError = false;
    /**
     * retryCount is raised by each submitted phone number, each OOB destination received and each
     * OOB restart. While it is 0, a GetCode reply without BODY1 starts the OOB request again; otherwise errorCount
     * limits the re-posts. Every error dialog and timeout resets both counters to 0.
     */
    int retryCount = 0;
    /**
     * Counts GetCode re-posts after a failed reply while retryCount is non-zero; once its value
     * before the increment exceeds 2, onResponse gives up.
     */
    int errorCount = 0;
    private boolean isBothOptChecked = false;

    /**
     * Lazily creates one fragment and returns it until onDestroy clears instance; after that, the
     * next call builds a new fragment.
     */
    public static WelcomeScreenFragment getInstance() {
        if (instance == null) {
            instance = new WelcomeScreenFragment();
        }
        return instance;
    }

    /**
     * Resets the welcome state to 0, inflates the page, keeps it in the static rootView and binds
     * it through initViews before returning it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Common.getInstance().setWelcomeState(0);
        ThemeUtils.applyTheme(getActivity());
        rootView = inflater.inflate(2131427482, container, false);
        initViews(rootView);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        isStarted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dismisses the pop-up and drops the reference, so repeated calls from the error paths are
     * harmless.
     */
    final void dismissPopUp() {
        if (popUpDialog != null) {
            popUpDialog.dismiss();
            popUpDialog = null;
        }
    }

    /**
     * Turns the SIP sign-up outcome into the next step; every state first resets the registration
     * state and calls cancelOobRequest. READY changes nothing further, and ALREADY_REGISTERED
     * wipes local data and opens HalfPriceAndroidClientActivity. GO_TO_MANDATORY_SCREEN moves to
     * step 4 and fragment 4, and SIGN_UP, while sign-up status is 0, returns to number entry at
     * step 2. The two named error states and any other state reset both counters, close the pop-up
     * and show a dialog tagged Ref 040, 041 or 042. Most branches call
     * SignUpActivity.getInstance() without a null check, so they expect the activity to be alive.
     */
    public final void handleSipState(SipManagerState state) {
        new StringBuilder("TinySipDemoDebug --> state: ").append(state);
        Common.getInstance().setRegistrationState(0);
        cancelOobRequest();

        TelephonyManager telMgr = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        switch (state) {
            case READY:
                break;
            case ALREADY_REGISTERED:
                // SIM details are saved only when the SIM is ready and the SIM-change status is 2;
                // the same guard precedes the next two states.
                if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY && Common.getInstance().getSimChangeStatus() == 2) {
                    SignUpActivity.saveSimInfo();
                }
                // The local profile, identifier row, caches, contacts, accounts and the cache and
                // temp folders are cleared, and the session is reset, before the main activity is
                // started with sign-up step 9.
                Common.getInstance().setProfilePhoto("");
                Common.getInstance().setProfilePhotoTimestamp(0L);
                SignUpIdentifierTable.deleteIdentifier(oobCode);
                ContactsContentObserver.updatePending = false;
                MessagesCache.getInstance().imageCache.evictAll();
                MessagesCache.getInstance().previewCache.evictAll();
                MessagesCache.getInstance().messageCache.evictAll();
                MessagesCache.getInstance().contactCache.evictAll();
                MessagesCache.getInstance().threadCache.evictAll();
                NCEContactsServiceImpl.getInstance().clearContacts();
                NCEContactsServiceImpl.getInstance().setCredentials(null, null);
                AccountsUtils.removeAccounts();
                NCEFileUtility.deleteFolder(NCEFileUtility.getCacheFolder().getAbsolutePath());
                NCEFileUtility.deleteFolder(NCEFileUtility.getTempFolder().getAbsolutePath());
                Common.getInstance().resetSession();
                Common.getInstance().setSignUpStep(9);
                Common.getInstance().setLoginStatus(0);
                Common.getInstance().setSyncStatus(0);

                // The sign-up activity is finished right after the main one starts, so back
                // navigation does not return to sign-up.
                Intent i = new Intent(SignUpActivity.getInstance(), HalfPriceAndroidClientActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                SignUpActivity.getInstance().startActivity(i);
                SignUpActivity.getInstance().finish();
                break;
            case GO_TO_MANDATORY_SCREEN:
                if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY && Common.getInstance().getSimChangeStatus() == 2) {
                    SignUpActivity.saveSimInfo();
                }
                Common.getInstance().setSignUpStep(4);
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                SignUpActivity.getInstance().showFragment(4);
                break;
            case SIGN_UP:
                if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY && Common.getInstance().getSimChangeStatus() == 2) {
                    SignUpActivity.saveSimInfo();
                }
                // Only acts while sign-up status is 0; otherwise SIGN_UP changes nothing beyond
                // the SIM save and the common reset at the top.
                if (Common.getInstance().getSignUpStatus() == 0) {
                    SignUpIdentifierTable.deleteIdentifier(oobCode);
                    Common.getInstance().setSignUpStep(2);
                    preferences = PreferenceManager.getDefaultSharedPreferences(VoopeeApplication.getAppContext());
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().showContent();
                    }
                    // Fragment 3 is shown at sign-up step 2, and its number field is cleared so
                    // entry starts from an empty form.
                    SignUpActivity.getInstance().showFragment(3);

                    //Clear number input field
                    SignUpActivity.getInstance().numberSelectionFragment.clearInput();
                    Common.getInstance().setProfilePhoto("");
                    Common.getInstance().setProfilePhotoTimestamp(0L);
                    Common.getInstance().setMyInfo((MyInfo) null);
                    NCEFileUtility.deleteFolder(NCEFileUtility.getCacheFolder().getAbsolutePath());
                    NCEFileUtility.deleteFolder(NCEFileUtility.getTempFolder().getAbsolutePath());

                    // Drops the number's entry from numberIndex. When the MSISDN maps to a
                    // contact, it also drops that contact's id from contactsById; the null check
                    // avoids calling getContactId on a missing entry.
                    ContactManager.getInstance().numberIndex.remove(StringUtils.toContactKey(Common.getInstance().getVoopeeNumber()));
                    if (ContactManager.getInstance().contactsByNumber.get(StringUtils.toContactKey(Common.getInstance().getMsisdn())) != null) {
                        ContactManager.getInstance().contactsById.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.toContactKey(Common.getInstance().getMsisdn())).getContactId());
                    }
                }
                break;
            case SIGN_UP_MAXIMUM_COUNT_REACHED:
                // Error states reset both counters so the next phone entry starts a fresh OOB
                // attempt, then cancel the timer and close the pop-up before the dialog.
                retryCount = 0;
                errorCount = 0;
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                cancelOobRequest();
                dismissPopUp();
                // Each error state uses its own dialog type and title. Type 28 with Ref 040 is for
                // the maximum count, type 26 with Ref 041 for a blacklisted number or country, and
                // type 4 without a title and Ref 042 for everything else.
                GenericMaterialDialog maxClountdialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(28);
                maxClountdialog.positiveText = StringUtils.getString(2131624907);
                maxClountdialog.negativeText = "";
                GenericMaterialDialog.title = StringUtils.getString(2131624590);
                maxClountdialog.setMessage(StringUtils.getString(2131624588) + " [Ref: 040]").show();
                break;
            case NUMBER_OR_COUNTRY_BLACK_LISTED:
                retryCount = 0;
                errorCount = 0;
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                cancelOobRequest();
                dismissPopUp();
                GenericMaterialDialog vanitydialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(26);
                vanitydialog.positiveText = StringUtils.getString(2131624907);
                vanitydialog.negativeText = "";
                GenericMaterialDialog.title = StringUtils.getString(2131624233);
                vanitydialog.setMessage(StringUtils.getString(2131624232) + " [Ref: 041]").show();
                break;
            default:
                retryCount = 0;
                errorCount = 0;
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                cancelOobRequest();
                dismissPopUp();
                GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                generalerror.positiveText = StringUtils.getString(2131624907);
                generalerror.negativeText = "";
                GenericMaterialDialog.title = "";
                generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 042]").show();
                break;
        }
    }

    /**
     * After creation or a stop, shows the permission dialog once if the
     * PHONE_CONTACTS_STORAGE_PERMISSIONS group is missing and sign-up status is 0. With the
     * permissions present, wasStopped stays true and the check repeats on the next resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        new StringBuilder("onResume isOnStop :: ").append(wasStopped);
        if (wasStopped) {
            if (!PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS) && Common.getInstance().getSignUpStatus() == 0) {
                SignUpActivity.getInstance().showPermissionDialog();
                wasStopped = false;
            }
        }
    }

    /**
     * Binds the listeners and receivers to the given layout. The four dialogs are created once and
     * reused. Views are rebound on every call, including refreshViews; the receivers are created
     * once and kept.
     */
    final void initViews(View view) {
        if (firstDialog == null) {
            firstDialog = new GenericDialog();
        }
        if (secondDialog == null) {
            secondDialog = new GenericDialog();
        }
        if (thirdDialog == null) {
            thirdDialog = new GenericDialog();
        }
        if (fourthDialog == null) {
            fourthDialog = new GenericDialog();
        }
        // IDs are looked up on every call, so after refreshViews the fields point at the current
        // layout. The four optional views are null-checked; the two links are used without a
        // check.
        optInCheckBox = (CheckBox) view.findViewById(2131296708);
        acceptCheckBox = (CheckBox) view.findViewById(2131296709);
        marketingCheckBox = (CheckBox) view.findViewById(2131296707);
        acceptLayout = (LinearLayout) view.findViewById(2131297411);
        introLayout = (RelativeLayout) view.findViewById(2131297936);
        termsLink = (TextView) view.findViewById(2131298149);
        titleText = (TextView) view.findViewById(2131298025);
        subtitleText = (TextView) view.findViewById(2131298023);
        noteText = (TextView) view.findViewById(2131298024);
        privacyLink = (TextView) view.findViewById(2131297785);
        if (optInCheckBox != null) {
            optInCheckBox.setOnClickListener(this);
        }
        if (acceptCheckBox != null) {
            acceptCheckBox.setOnClickListener(this);
        }
        if (acceptLayout != null) {
            acceptLayout.setOnClickListener(this);
        }
        if (introLayout != null) {
            introLayout.setOnClickListener(this);
        }
        termsLink.setOnClickListener(this);
        privacyLink.setOnClickListener(this);
        inputMethodManager = (InputMethodManager) VoopeeApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (SignUpActivity.getInstance() != null) {
            // Posted to the UI thread because it changes view visibility and text. When the
            // OOB_Page preference is set, the intro is hidden, the title and subtitle text and the
            // subtitle size change, and the Next button follows the accept box; otherwise the
            // intro stays visible.
            SignUpActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (Common.getInstance().preferences.getBoolean("OOB_Page", false)) {
                        introLayout.setVisibility(View.GONE);
                        titleText.setText(StringUtils.getString(2131625424));
                        subtitleText.setText(StringUtils.getString(2131625167));
                        subtitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(2131165249));
                        updateAcceptState();
                    } else {
                        introLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

        }
        // sentReceiver gets the sent result of the OOB SMS and ignores it once sign-up status is
        // not 0. On RESULT_OK it swaps the SMS timeout for a SentTimeoutTimer, stores oobCode as
        // the sign-up code and requests the GetCode over HTTP or SIP. Any other result is mapped
        // to a Ref tag and analytics event, resets both counters, cancels the OOB wait, closes the
        // pop-up and shows the error dialog with that tag.
        if (sentReceiver == null) sentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Common.getInstance().getSignUpStatus() == 0) {
                    String result = "";
                    Bundle extras = new Bundle();
                    switch (getResultCode()) {
                        case Activity.RESULT_OK:
                            // && binds tighter than ||, so when no dialog exists yet one is shown
                            // without the started and finishing checks.
                            if (progressDialog == null || progressDialog != null && !progressDialog.isShowing() && isStarted && !SignUpActivity.getInstance().isFinishing()) {
                                try {
                                    progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), VoopeeApplication.getAppContext().getString(2131624719), VoopeeApplication.getAppContext().getString(2131625153), true);
                                    progressDialog.setCancelable(false);
                                    progressDialog.setOnCancelListener(new ProgressCancelListener(WelcomeScreenFragment.this));
                                } catch (Exception e) {

                                }
                            }
                            // Replaces the SmsTimeoutTimer; from here the one-minute wait covers
                            // the GetCode reply, not the SMS.
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                            }
                            timeoutTimer = new SentTimeoutTimer(WelcomeScreenFragment.this);
                            timeoutTimer.start();

                            // oob_success_001 is logged before any request goes out, so the event
                            // records the SMS send even if the GetCode later fails.
                            extras.putString("destination_number", Common.getInstance().getOobDestination());
                            extras.putString("oob_success_msg", "SMS sent");
                            extras.putString("oob_code", oobCode);
                            SignUpActivity.getInstance().analytics.logEvent("oob_success_001", extras);
                            // The sign-up code becomes oobCode, the text just sent, overwriting
                            // the number the phone dialog stored; requestGetCode posts it as CODE.
                            Common.getInstance().setSignUpCode(oobCode);
                            // With HTTP sign-up enabled, the GetCode goes through
                            // postGetCodeRequest. Otherwise the SIP path registers a local profile
                            // when WITH_SBC is set, or sends a SIP sign-up request.
                            if (SettingsProvider.HTTP_SIGNUP_WS_ENABLED) {
                                if (halfPriceService == null) {
                                    halfPriceService = (SignUpActivity.getInstance() != null && SignUpActivity.getInstance().halfPriceService != null) ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
                                }

                                // Sign-up type 3 needs a non-empty number to send as VOOPEE.
                                // Without one, the OOB attempt is ended with a type 29 dialog
                                // tagged Ref 003 and no request is made.
                                if (Common.getInstance().getSignUpType() == 3) {
                                    if (!Common.getInstance().getVoopeeNumber().equals("")) {
                                        // The user agent is
                                        // callerName_Android_SDK_MANUFACTURER-MODEL: SDK 28,
                                        // manufacturer M and model X1 give
                                        // HalfPriceService.callerName followed by
                                        // _Android_28_M-X1.
                                        requestGetCode(Common.getInstance().getSignUpCode(), HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, Common.getInstance().getVoopeeNumber());
                                        extras = new Bundle();
                                        extras.putString("msisdn", Common.getInstance().getMsisdn());
                                        extras.putString("number", Common.getInstance().getVoopeeNumber());
                                        extras.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                                        extras.putString("sim_state", "CHANGE SIM");
                                        extras.putString("oob_code", oobCode);
                                        SignUpActivity.getInstance().analytics.logEvent("get_code_init_002", extras);
                                    } else {
                                        if (SignUpActivity.getInstance() != null) {
                                            SignUpActivity.getInstance().showContent();
                                        }
                                        cancelOobRequest();
                                        dismissPopUp();
                                        GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(29);
                                        generalerror.positiveText = StringUtils.getString(2131624907);
                                        generalerror.negativeText = "";
                                        GenericMaterialDialog.title = "";
                                        generalerror.setIcon(2131232522).setMessage(StringUtils.getString(2131624843) + " [Ref: 003]").show();
                                        extras = new Bundle();
                                        extras.putString("oob_code", oobCode);
                                        extras.putString("msisdn", Common.getInstance().getMsisdn());
                                        extras.putString("number", Common.getInstance().getVoopeeNumber());
                                        extras.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                                        extras.putString("sim_state", "CHANGE SIM");
                                        SignUpActivity.getInstance().analytics.logEvent("get_code_fail_003", extras);
                                    }
                                } else {
                                    // Other sign-up types post GetCode without a VOOPEE field.
                                    requestGetCode(Common.getInstance().getSignUpCode(), HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, null);
                                    extras = new Bundle();
                                    extras.putString("oob_code", oobCode);
                                    extras.putString("msisdn", Common.getInstance().getMsisdn());
                                    extras.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                                    extras.putString("sim_state", "NEW OR AUTO SIGN UP");
                                    SignUpActivity.getInstance().analytics.logEvent("get_code_init_004", extras);
                                }
                            } else {
                                if (halfPriceService == null) {
                                    halfPriceService = (SignUpActivity.getInstance().halfPriceService != null) ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
                                }
                                // The SIP path sets the MSISDN as both the service's number and
                                // its profile user name before any request is sent.
                                HalfPriceService.setMsisdn(Common.getInstance().getMsisdn());
                                HalfPriceService.setProfileUserName(Common.getInstance().getMsisdn());
                                if (SettingsProvider.WITH_SBC) {
                                    HalfPriceService.registerLocalProfile();
                                } else {
                                    if (Common.getInstance().getSignUpType() == 3) {
                                        if (!Common.getInstance().getVoopeeNumber().equals("")) {
                                            // Type 3 with a number sends the
                                            // SIGN_UP_GET_CODE_WITH_VOOPEE request. Without one,
                                            // the attempt is ended and the dialog shown, with no
                                            // request and no Ref tag.
                                            halfPriceService.sendSignUp(SipRequestState.SIGN_UP_GET_CODE_WITH_VOOPEE, Common.getInstance().getVoopeeNumber());
                                        } else {
                                            if (SignUpActivity.getInstance() != null) {
                                                SignUpActivity.getInstance().showContent();
                                            }
                                            cancelOobRequest();
                                            dismissPopUp();
                                            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(29);
                                            generalerror.positiveText = StringUtils.getString(2131624907);
                                            generalerror.negativeText = "";
                                            GenericMaterialDialog.title = "";
                                            generalerror.setIcon(2131232522).setMessage(StringUtils.getString(2131624843)).show();
                                        }

                                    } else {
                                        halfPriceService.sendSignUp(SipRequestState.SIGN_UP_GET_CODE, null);
                                    }
                                }
                            }
                            // Success returns here, so the shared failure handling below only runs
                            // for error codes.
                            return;
                        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                            // Each known failure gets its own Ref tag and event: generic failure
                            // 005, no service 006, null PDU 007, radio off 008.
                            result = "[Ref: 005]";
                            extras.putString("oob_code", oobCode);
                            extras.putString("destination_number", Common.getInstance().getOobDestination());
                            extras.putString("oob_error_msg", "Generic failure");
                            SignUpActivity.getInstance().analytics.logEvent("oob_fail_005", extras);
                            break;
                        case SmsManager.RESULT_ERROR_NO_SERVICE:
                            result = "[Ref: 006]";
                            extras.putString("oob_code", oobCode);
                            extras.putString("destination_number", Common.getInstance().getOobDestination());
                            extras.putString("oob_error_msg", "No service");
                            SignUpActivity.getInstance().analytics.logEvent("oob_fail_006", extras);
                            break;
                        case SmsManager.RESULT_ERROR_NULL_PDU:
                            result = "[Ref: 007]";
                            extras.putString("oob_code", oobCode);
                            extras.putString("destination_number", Common.getInstance().getOobDestination());
                            extras.putString("oob_error_msg", "Null PDU");
                            SignUpActivity.getInstance().analytics.logEvent("oob_fail_007", extras);
                            break;
                        case SmsManager.RESULT_ERROR_RADIO_OFF:
                            result = "[Ref: 008]";
                            extras.putString("oob_code", oobCode);
                            extras.putString("destination_number", Common.getInstance().getOobDestination());
                            extras.putString("oob_error_msg", "Radio off");
                            SignUpActivity.getInstance().analytics.logEvent("oob_fail_008", extras);
                            break;
                    }
                    // Any code other than RESULT_OK and the four listed ones falls through the
                    // switch with an empty result and is tagged Ref 009 here.
                    if (getResultCode() != SmsManager.RESULT_ERROR_RADIO_OFF && getResultCode() != SmsManager.RESULT_ERROR_NULL_PDU && getResultCode() != SmsManager.RESULT_ERROR_NO_SERVICE && getResultCode() != SmsManager.RESULT_ERROR_GENERIC_FAILURE) {
                        extras.putString("oob_code", oobCode);
                        extras.putString("destination_number", Common.getInstance().getOobDestination());
                        extras.putString("oob_error_msg", "Unable to send SMS.");
                        SignUpActivity.getInstance().analytics.logEvent("oob_fail_009", extras);
                        result = "[Ref: 009]";
                    }
                    // Every failure ends the attempt the same way: the OOB timer and progress
                    // dialog are cancelled, the pop-up is closed, and the dialog shows the tag.
                    // For example, radio off gives Ref 008.
                    retryCount = 0;
                    errorCount = 0;
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().showContent();
                    }
                    cancelOobRequest();
                    dismissPopUp();
                    GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                    generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                    generalerror.negativeText = "";
                    GenericMaterialDialog.title = "";
                    generalerror.setMessage(VoopeeApplication.getAppContext().getString(2131625480) + " " + result).show();
                }
            }
        };
        // deliveredReceiver only logs the delivery report. It does not touch timers, counters or
        // dialogs, and it ignores result codes other than OK and CANCELED.
        if (deliveredReceiver == null) deliveredReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Bundle extras = new Bundle();
                        extras.putString("oob_code", oobCode);
                        extras.putString("destination_number", Common.getInstance().getOobDestination());
                        extras.putString("oob_success_msg", "SMS delivered");
                        SignUpActivity.getInstance().analytics.logEvent("oob_success_010", extras);
                        break;
                    case Activity.RESULT_CANCELED:
                        extras = new Bundle();
                        extras.putString("oob_code", oobCode);
                        extras.putString("destination_number", Common.getInstance().getOobDestination());
                        extras.putString("oob_error_msg", "SMS not delivered");
                        SignUpActivity.getInstance().analytics.logEvent("oob_fail_011", extras);
                        break;
                }
            }
        };

        // With permissions granted, getSimIdentifier runs on every call. The identifier includes
        // the current time, so each initViews or refreshViews replaces oobCode and calls
        // SignUpIdentifierTable.saveIdentifier again, or sets oobCode to empty when the SIM is not
        // ready.
        if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
            oobCode = getSimIdentifier();
        }
    }

    /**
     * Routes taps. The accept layout refreshes the Next button only while sign-up status is 0, and
     * the intro layout and accept box refresh it regardless of status. The two links open the
     * terms or privacy page.
     */
    @Override
    public void onClick(View v) {
        if (v == acceptLayout) {
            if (Common.getInstance().getSignUpStatus() == 0) {
                updateAcceptState();
            }
        } else if (v == introLayout || v == acceptCheckBox) {
            if (acceptCheckBox.isChecked()) {
                acceptCheckBox.setChecked(true);
            } else {
                acceptCheckBox.setChecked(false);
            }
            updateAcceptState();
        } else if (v == termsLink) {
            showWebPage(TERMS_PAGE);
        } else if (v == privacyLink) {
            showWebPage(PRIVACY_PAGE);
        }
    }

    /**
     * Stops whichever countdown is in timeoutTimer and nulls the slot, then dismisses the progress
     * dialog but keeps its reference. The receivers stay registered and the counters are
     * untouched, so callers reset those themselves.
     */
    public static void cancelOobRequest() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        timeoutTimer = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * When the SIM is ready, builds a fresh sign-up identifier and stores it in
     * SignUpIdentifierTable with the SIM's number, IMSI and serial. It also sets it as the UDID in
     * Common and returns it; otherwise it returns an empty string and stores nothing.
     */
    private static String getSimIdentifier() {
        String id = "";
        TelephonyManager telMgr = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        int simState = telMgr.getSimState();
        if (simState == TelephonyManager.SIM_STATE_READY) {
            // getLine1Number, getSubscriberId and getSimSerialNumber can each return null, which
            // flows into the saved row and, for the IMSI, into the identifier.
            String phoneNumber = telMgr.getLine1Number();
            String subscriberId = telMgr.getSubscriberId();
            String serialNumber = telMgr.getSimSerialNumber();

            // On API 22 and later, the values of the SIM in slot 0 replace the device-wide ones.
            // getSubscriberId(int) is found by reflection, and on failure the earlier IMSI is
            // kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager subscriptionManager = SubscriptionManager.from(VoopeeApplication.getAppContext());
                SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                if (subscriptionInfo != null) {
                    phoneNumber = subscriptionInfo.getNumber();
                    int subscriptionId = subscriptionInfo.getSubscriptionId();
                    try {
                        Class<?> telephonyManager = Class.forName("android.telephony.TelephonyManager");
                        Method method2 = telephonyManager.getMethod("getSubscriberId", Integer.TYPE);
                        subscriberId = (String) method2.invoke(telMgr, subscriptionId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    serialNumber = subscriptionInfo.getIccId();
                }
            }

            StringBuilder sb = new StringBuilder();
            sb.append("SAVE in DB: MSISDN: [").append(phoneNumber).append("] IMSI: [").append(subscriberId).append("] SERIAL: [").append(serialNumber).append("]");

            // The identifier is the MAC address, IMSI and current millisecond time joined, with
            // every non-alphanumeric character removed, then prefixed. MAC 0A:FF, IMSI 123 and
            // time 4567 give the prefix followed by 0AFF1234567. A null IMSI is concatenated as
            // the letters null.
            String uuId = "";
            String macAddress = getWifiMacAddress();
            String now = System.currentTimeMillis() + "";
            uuId = macAddress + subscriberId + now;
            uuId = uuId.replaceAll("[^A-Za-z0-9]", "");
            System.out.println("PhoneId: " + macAddress + subscriberId);
            System.out.println("PhoneId: " + uuId);

            id = SettingsProvider.OOB_SIMVERIFY_PREFIX + uuId;
            SignUpIdentifierTable.saveIdentifier(subscriberId, phoneNumber, serialNumber, id);
            Common.getInstance().setUdid(id);
        }
        return id;
    }

    /**
     * Reads the hardware address of the interface named wlan0, in any case, as colon-separated
     * uppercase hex: bytes 0x0A and 0xFF give 0A:FF. A wlan0 without an address gives an empty
     * string; no wlan0, or any exception, gives the fixed 02:00:00:00:00:00.
     */
    private static String getWifiMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections
                    .list(NetworkInterface.getNetworkInterfaces());
            // Interfaces other than wlan0 are skipped, and the first wlan0 found decides the
            // result.
            for (NetworkInterface intf : interfaces) {

                if (!intf.getName().equalsIgnoreCase("wlan0"))
                    continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null)
                    return "";

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                // Drops the trailing colon that the loop leaves after the last byte.
                if (buf.length() > 0)
                    buf.deleteCharAt(buf.length() - 1);

                return buf.toString();
            }
        } catch (Exception ignored) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Starts a verification attempt. Without an active network, or in any state but CONNECTED, it
     * shows the offline dialog (Ref 021 or 020), logs and requests nothing. When connected and
     * both GET_MSISDN_FROM_SIM and WITH_OOB are set, it asks the sign-up server for the OOB
     * destination and leaves the rest to OobSubscriber. Otherwise it starts a GetCodeTimer and
     * sends the GetCode over HTTP or SIP at once, without an SMS. Callers count the attempt in
     * retryCount themselves.
     */
    public final void requestOobCode() {
        // Send OOB SMS
        NetworkInfo networkInfo = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
        if (networkInfo == null) {
            if (SignUpActivity.getInstance() != null) {
                SignUpActivity.getInstance().showContent();
            }
            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);
            // The no-network branch mirrors the DISCONNECTED branch below, but it is tagged Ref
            // 021 and logs get_code_fail_021.
            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(2131624879);
            generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
            generalerror.negativeText = "";
            generalerror.setIcon(2131232522).setMessage(StringUtils.getString(2131624878) + " [Ref: 021]").show();
            Bundle extras = new Bundle();
            extras.putString("oob_code", oobCode);
            extras.putString("content_type", ((TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber())));
            extras.putString("get_code_error", VoopeeApplication.getAppContext().getString(2131624879));
            SignUpActivity.getInstance().analytics.logEvent("get_code_fail_021", extras);
            return;
        }
        switch (networkInfo.getState()) {
            case CONNECTED:
                if (SettingsProvider.GET_MSISDN_FROM_SIM && SettingsProvider.WITH_OOB) {
                    // oobCode is still empty if initViews ran without permissions or with the SIM
                    // not ready; it is built here so OobSubscriber has a code to text.
                    if (TextUtils.isEmpty(oobCode)) {
                        oobCode = getSimIdentifier();
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

                    // The device-wide IMSI and network operator are the fallback; on API 22 and
                    // later, the slot-0 subscription's values override them.
                    String imsi = telephonyManager.getSubscriberId();
                    String countryCode = telephonyManager.getNetworkOperator();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        SubscriptionManager subscriptionManager = SubscriptionManager.from(VoopeeApplication.getAppContext());
                        SubscriptionInfo subscriptionInfo = subscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                        if (subscriptionInfo != null) {
                            int subscriptionId = subscriptionInfo.getSubscriptionId();
                            try {
                                Class<?> telephonyManager1 = Class.forName("android.telephony.TelephonyManager");
                                Method method2 = telephonyManager1.getMethod("getSubscriberId", Integer.TYPE);
                                imsi = (String) method2.invoke(telephonyManager, subscriptionId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // MCC and MNC as the SIM gives them, leading zeros kept: MCC 515 with
                            // MNC 03 gives "51503". Before API 29 only the numbers are given, and
                            // the MNC is padded to its two digits.
                            countryCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                    ? subscriptionInfo.getMccString() + subscriptionInfo.getMncString()
                                    : String.valueOf(subscriptionInfo.getMcc()) + String.format(Locale.US, "%02d", subscriptionInfo.getMnc());
                        }
                    }
                    new StringBuilder("requestGetOOBCode::  IMSI>").append(imsi).append(" : country>").append(countryCode);

                    OOBModel param = new OOBModel();
                    // The request carries only the IMSI and MCC+MNC under fics. x-function OOB
                    // asks for the destination that OobSubscriber expects back as GET_OOB_DEST.
                    param.xFunction = "OOB";

                    OOBModel.FicsData data = new OOBModel.FicsData();
                    data.imsi = imsi;
                    data.networkOperator = countryCode;

                    param.fics = data;
                    // The SSL flag chooses HTTPS or plain HTTP to the configured host and port.
                    String baseUrl = (SettingsProvider.HTTP_SIGNUP_WS_SSL ? "https://" : "http://") + SettingsProvider.HTTP_SIGNUP_WS_HOST + ":" + SettingsProvider.HTTP_SIGNUP_WS_PORT;

                    // The call runs on the IO scheduler and its reply is delivered on the main
                    // thread, where OobSubscriber touches views and dialogs.
                    Observable serverObservable = RestClient.createService(SignUpService.class, baseUrl)
                            .setOOBDestiantion(param)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread());

                    serverObservable.subscribe(new OobSubscriber(WelcomeScreenFragment.this));
                } else {
                    // The non-SMS path starts its own one-minute GetCodeTimer before requesting,
                    // so a missing reply ends in Ref 016.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                    }
                    timeoutTimer = new GetCodeTimer(this);
                    timeoutTimer.start();
                    if (SettingsProvider.HTTP_SIGNUP_WS_ENABLED) {
                        if (halfPriceService == null) {
                            halfPriceService = (SignUpActivity.getInstance().halfPriceService != null) ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
                        }

                        // Type 3 with a number sends VOOPEE (event 017). Type 3 without one shows
                        // the type 29 dialog yet still posts without VOOPEE (event 018), and other
                        // types post without it (event 019).
                        if (Common.getInstance().getSignUpType() == 3) {
                            if (!Common.getInstance().getVoopeeNumber().equals("")) {
                                postGetCodeRequest(Common.getInstance().getSignUpCode(), HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, Common.getInstance().getVoopeeNumber(), false);
                                Bundle extras2 = new Bundle();
                                extras2.putString("oob_code", oobCode);
                                extras2.putString("msisdn", Common.getInstance().getMsisdn());
                                extras2.putString("number", Common.getInstance().getVoopeeNumber());
                                extras2.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                                extras2.putString("sim_state", "CHANGE SIM");
                                SignUpActivity.getInstance().analytics.logEvent("get_code_init_017", extras2);
                            } else {
                                if (SignUpActivity.getInstance() != null) {
                                    SignUpActivity.getInstance().showContent();
                                }
                                GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(29);
                                generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                                generalerror.negativeText = "";
                                GenericMaterialDialog.title = "";
                                generalerror.setIcon(2131232522).setMessage(SignUpActivity.getInstance().getString(2131624843)).show();
                                postGetCodeRequest(Common.getInstance().getSignUpCode(), HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, null, false);
                                Bundle extras2 = new Bundle();
                                extras2.putString("oob_code", oobCode);
                                extras2.putString("msisdn", Common.getInstance().getMsisdn());
                                extras2.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                                extras2.putString("sim_state", "CHANGE SIM");
                                SignUpActivity.getInstance().analytics.logEvent("get_code_init_018", extras2);
                            }
                        } else {
                            postGetCodeRequest(Common.getInstance().getSignUpCode(), HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL, null, false);
                            Bundle extras2 = new Bundle();
                            extras2.putString("oob_code", oobCode);
                            extras2.putString("msisdn", Common.getInstance().getMsisdn());
                            extras2.putString("user_agent", HalfPriceService.callerName + "_Android_" + String.valueOf(Build.VERSION.SDK_INT) + "_" + android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL);
                            extras2.putString("sim_state", "FRESH OR AUTO SIGNUP");
                            SignUpActivity.getInstance().analytics.logEvent("get_code_init_019", extras2);
                        }
                    } else {
                        if (halfPriceService == null) {
                            halfPriceService = (SignUpActivity.getInstance().halfPriceService != null) ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
                        }
                        HalfPriceService.setMsisdn(Common.getInstance().getMsisdn());
                        HalfPriceService.setProfileUserName(Common.getInstance().getMsisdn());
                        // On the SIP path, a local profile is registered when WITH_SBC is set.
                        // Otherwise the sign-up request is sent, with the number for type 3 when
                        // one exists; type 3 without a number shows the dialog and sends the plain
                        // request.
                        if (SettingsProvider.WITH_SBC) {
                            HalfPriceService.registerLocalProfile();
                        } else {
                            if (Common.getInstance().getSignUpType() == 3) {
                                if (!Common.getInstance().getVoopeeNumber().equals("")) {
                                    halfPriceService.sendSignUp(SipRequestState.SIGN_UP_GET_CODE_WITH_VOOPEE, Common.getInstance().getVoopeeNumber());
                                } else {
                                    if (SignUpActivity.getInstance() != null) {
                                        SignUpActivity.getInstance().showContent();
                                    }
                                    GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(29);
                                    generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                                    generalerror.negativeText = "";
                                    GenericMaterialDialog.title = "";
                                    generalerror.setIcon(2131232522).setMessage(SignUpActivity.getInstance().getString(2131624843)).show();
                                    halfPriceService.sendSignUp(SipRequestState.SIGN_UP_GET_CODE, null);
                                }

                            } else {
                                halfPriceService.sendSignUp(SipRequestState.SIGN_UP_GET_CODE, null);
                            }
                        }
                    }
                }

                break;
            // DISCONNECTED and any other network state show the offline dialog tagged Ref 020 and
            // log it; nothing is requested.
            case DISCONNECTED:
            default:
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);
                GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(2131624879);
                generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                generalerror.negativeText = "";
                generalerror.setIcon(2131232522).setMessage(StringUtils.getString(2131624878) + " [Ref: 020]").show();
                Bundle extras = new Bundle();
                extras.putString("oob_code", oobCode);
                extras.putString("content_type", ((TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber())));
                extras.putString("get_code_error", VoopeeApplication.getAppContext().getString(2131624879));
                SignUpActivity.getInstance().analytics.logEvent("get_code_fail_020", extras);
                return;
        }
    }

    /**
     * Returns the line-1 number from TelephonyManager when the PHONE_CONTACTS_STORAGE_PERMISSIONS
     * group is held, otherwise an empty string. TelephonyManager can itself return null, and a
     * live SignUpActivity is required.
     */
    public static String getPhoneNumber() {
        TelephonyManager telephonyManager = ((TelephonyManager) SignUpActivity.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
        String phoneNumber = "";
        if (PermissionUtils.hasPermissions(SignUpActivity.getInstance(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
            phoneNumber = telephonyManager.getLine1Number();
        }
        return phoneNumber;
    }

    /**
     * Builds, but does not show, a non-cancelable dialog with a phone-type input. Confirming while
     * connected normalizes the entry; a non-empty result is stored as MSISDN and sign-up code,
     * counts an attempt and calls requestOobCode. An empty entry shows a snackbar and opens a
     * fresh dialog, and confirming offline shows the Ref 024 dialog. Cancelling only restores the
     * content view and hides the keyboard.
     */
    public final Dialog createPhoneInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(SignUpActivity.getInstance());
        dialogView = inflater.inflate(2131427702, null);
        final EditText phoneInput = (EditText) dialogView.findViewById(2131296878);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        return new AlertDialog.Builder(SignUpActivity.getInstance()).setIcon(2131232522).setTitle(VoopeeApplication.getAppContext().getString(2131624126)).setView(dialogView).setCancelable(false).setPositiveButton(2131623937, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) SignUpActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
                // Connectivity is checked before the entry is read, so an offline confirm never
                // reaches requestOobCode.
                if (NetworkUtils.isConnected(VoopeeApplication.getAppContext())) {
                    String phoneNumber = phoneInput.getText().toString();
                    // normalizeNumber runs before the empty check, so input that normalizes to
                    // nothing is rejected like blank input.
                    phoneNumber = StringUtils.normalizeNumber(phoneNumber);
                    if (!TextUtils.isEmpty(phoneNumber)) {
                        hasInputError = false;
                        phoneNumber = StringUtils.normalizeNumber(phoneNumber);
                        // MSISDN and sign-up code both take the normalized number; on the SMS
                        // path, sentReceiver later overwrites the sign-up code with oobCode.
                        Common.getInstance().setMsisdn(phoneNumber);
                        Common.getInstance().setSignUpCode(phoneNumber);
                        // The service falls back from the activity's instance to SipManager's, and
                        // stays null when neither has one.
                        if (halfPriceService == null) {
                            halfPriceService = (SignUpActivity.getInstance().halfPriceService != null) ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
                        }
                        HalfPriceService.setMsisdn(Common.getInstance().getMsisdn());
                        HalfPriceService.setProfileUserName(Common.getInstance().getMsisdn());
                        retryCount++;
                        requestOobCode();
                    } else {
                        SnackBarManager.show(termsLink, SignUpActivity.getInstance().getString(2131624120));
                        hasInputError = true;
                        if (SignUpActivity.getInstance() != null) {
                            // A new dialog is built each time, replacing dialogView, so the retry
                            // starts with an empty field.
                            createPhoneInputDialog().show();
                        }
                    }
                } else {
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().showContent();
                    }
                    hasInputError = false;
                    GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);
                    GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(2131624879);
                    generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                    generalerror.negativeText = "";
                    generalerror.setIcon(2131232522).setMessage(StringUtils.getString(2131624878) + " [Ref: 024]").show();
                    Bundle extras = new Bundle();
                    extras.putString("oob_code", oobCode);
                    extras.putString("content_type", ((TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber())));
                    extras.putString("get_code_error", VoopeeApplication.getAppContext().getString(2131624879));
                    SignUpActivity.getInstance().analytics.logEvent("get_code_fail_024", extras);
                }
            }
        }).setNegativeButton(2131624110, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                hasInputError = false;
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                if (inputMethodManager == null) {
                    inputMethodManager = (InputMethodManager) SignUpActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                }
                inputMethodManager.hideSoftInputFromWindow(phoneInput.getWindowToken(), 0);
            }
        }).create();
    }

    /**
     * Moves to sign-up step 11 and fragment 1; this requires a live SignUpActivity.
     */
    public static void openSignUpScreen() {
        Common.getInstance().setSignUpStep(11);
        SignUpActivity.getInstance().showFragment(1);
    }

    /**
     * Rebinds the kept layout. Does nothing before onCreateView or after onDestroy, when rootView
     * is null.
     */
    public final void refreshViews() {
        if (rootView != null) {
            initViews(rootView);
        }
    }

    /**
     * Keeps the Next button in step with the accept box while sign-up status is 0.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (Common.getInstance().getSignUpStatus() == 0) {
            updateAcceptState();
        }
    }

    /**
     * Enables the Next button exactly when the accept box is checked; the marketing box does not
     * affect it. Does nothing before initViews has found the accept box, or without a
     * SignUpActivity.
     */
    public final void updateAcceptState() {
        if (acceptCheckBox != null && SignUpActivity.getInstance() != null) {
            new StringBuilder("accept isChecked :: :").append(acceptCheckBox.isChecked()).append(":").append(marketingCheckBox.isChecked());
            if (acceptCheckBox.isChecked()) {
                SignUpActivity.getInstance().enableNextButton();
            } else {
                SignUpActivity.getInstance().disableNextButton();
            }
        }

    }

    /**
     * Marks the fragment stopped, so timer ticks stop raising the progress dialog and onResume
     * re-checks permissions.
     */
    @Override
    public void onStop() {
        super.onStop();
        isStarted = false;
        wasStopped = true;
    }

    /**
     * Tears down the shared static state so a later instance starts clean. It clears instance and
     * rootView, resets timedOut and cancels the timer while keeping its slot. It dismisses and
     * nulls the progress dialog, resets both counters and unregisters both receivers, swallowing
     * the not-registered error.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (webDialog != null) {
            webDialog.dismiss();
        }
        instance = null;
        rootView = null;
        timedOut = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        retryCount = 0;
        errorCount = 0;
        try {
            if (SignUpActivity.getInstance() != null) {
                SignUpActivity.getInstance().unregisterReceiver(sentReceiver);
                SignUpActivity.getInstance().unregisterReceiver(deliveredReceiver);
            }
        } catch (Exception e) {

        }
        dismissPopUp();
        progressDialog = null;
    }

    public static boolean isProgressHidden() {
        return progressDialog == null || !progressDialog.isShowing();
    }

    /**
     * Callback through which the GetCode task hands its JSON reply back on the main thread.
     */
    public interface GetCodeInterface {
        public abstract void onResponse(JSONObject jSONobject);
    }

    /**
     * Posts a normal GetCode, not a pre-check; voopee may be null to leave VOOPEE out.
     */
    final void requestGetCode(final String code, final String user_agent, final String voopee) {
        postGetCodeRequest(code, user_agent, voopee, false);
    }

    /**
     * Posts one GetCode request on the thread pool and handles the reply on the main thread
     * through GetCodeInterface. The local task class captures isPreCheck from the call and reads
     * oobCode when it builds the body. A reply with FICS.BODY1 completes the attempt. One without
     * BODY1 restarts the OOB request while retryCount is 0; otherwise it re-posts the same request
     * until errorCount gives up with Ref 026. No usable reply ends with Ref 027, and any exception
     * with Ref 028. Each re-post builds a new task with the same arguments.
     */
    private void postGetCodeRequest(final String code, final String user_agent, final String voopee, final boolean isPreCheck) {
        class HttpPostGetCodeAsyncTask extends AsyncTask<String, Void, JSONObject> {
            GetCodeInterface listener;

            @Override
            protected JSONObject doInBackground(String... params) {
                // params are the code, user agent and voopee, in the order passed to
                // executeOnExecutor.
                return sendGetCodeRequest(params[0], params[1], params[2]);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                // With no listener the reply would be dropped; the only construction site below
                // passes one.
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            public HttpPostGetCodeAsyncTask(GetCodeInterface listener) {
                this.listener = listener;
            }

            private JSONObject sendGetCodeRequest(String code, String user_agent, String voopee) {
                // Starts as an empty object, so a failed post returns {} rather than null and
                // onResponse takes the Ref 027 branch.
                JSONObject result = new JSONObject();
                try {
                    JSONObject param = new JSONObject();
                    JSONObject fics;
                    // Request shape: {"x-function":"GetCode","FICS":{CODE, USER_AGENT, COOKIE,
                    // optional VOOPEE, optional PRECHECK and MSISDN, UDID, TOKEN}}.
                    try {
                        param.put("x-function", "GetCode");

                        fics = new JSONObject();
                        fics.put("CODE", code);
                        fics.put("USER_AGENT", user_agent);
                        fics.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                        if (voopee != null) {
                            fics.put("VOOPEE", voopee);
                        }
                        // Pre-check requests add PRECHECK=1, and add MSISDN only when the code is
                        // exactly 4 characters long.
                        if (isPreCheck) {
                            fics.put("PRECHECK", "1");
                            if (code.length() == 4) {
                                fics.put("MSISDN", Common.getInstance().getMsisdn());
                            }
                        }

                        // The UDID falls back to a freshly built SIM identifier, which also
                        // replaces the shared oobCode used by later analytics.
                        if (TextUtils.isEmpty(oobCode)) {
                            oobCode = getSimIdentifier();
                        }

                        fics.put("UDID", oobCode);
                        // The current push token is included; it can be null before one has been
                        // issued.
                        String token = FirebaseInstanceId.getInstance().getToken();
                        fics.put("TOKEN", token);
                        param.put("FICS", fics);
                        param.toString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    result = HttpClient.postJson(param);
                } catch (Exception e) {
                }
                return result;
            }
        }

        HttpPostGetCodeAsyncTask httpPostGetCodeAsyncTask = new HttpPostGetCodeAsyncTask(new GetCodeInterface() {
            @Override
            public final void onResponse(JSONObject result) {
                // Replies arriving after a timer has finished are dropped entirely, since the
                // timer's own error path has already run.
                if (!timedOut) {
                    try {
                        // getJSONObject throws when FICS is missing, so such a reply lands in the
                        // outer catch (Ref 028). A reply without x-function, including the {} from
                        // a failed post, takes the else branch (Ref 027).
                        if (result != null && result.has("x-function") && result.getJSONObject("FICS") != null) {
                            new StringBuilder("result: ").append(result.toString(2));
                            if (result.get("x-function") != null) {
                                new StringBuilder("x-function: ").append(result.get("x-function").toString());
                            }
                            if (result.getJSONObject("FICS") != null) {
                                // BODY1 marks success. The profile names are stored or cleared,
                                // the timer is cancelled before SipManager processes BODY1, and
                                // get_code_success is logged.
                                if (result.getJSONObject("FICS").has("BODY1") && result.getJSONObject("FICS").get("BODY1") != null) {
                                    new StringBuilder("BODY1: ").append(result.getJSONObject("FICS").get("BODY1").toString());

                                    try {
                                        // When FNAME is present, LNAME and EMAIL are read with opt,
                                        // so either missing falls back to an empty string.
                                        if (result.getJSONObject("FICS").has("FNAME") && result.getJSONObject("FICS").get("FNAME") != null) {
                                            MyInfo myinfo = new MyInfo();
                                            myinfo.setmFname(result.getJSONObject("FICS").get("FNAME").toString());
                                            myinfo.setmLname((result.getJSONObject("FICS").opt("LNAME") != null ? result.getJSONObject("FICS").get("LNAME").toString() : ""));
                                            myinfo.setmEmail((result.getJSONObject("FICS").opt("EMAIL") != null ? result.getJSONObject("FICS").get("EMAIL").toString() : ""));
                                            Common.getInstance().setMyInfo(myinfo);
                                        } else {
                                            Common.getInstance().setProfilePhoto("");
                                            Common.getInstance().setProfilePhotoTimestamp(0L);
                                            Common.getInstance().setMyInfo((MyInfo) null);
                                        }
                                        if (timeoutTimer != null) {
                                            timeoutTimer.cancel();
                                        }
                                        SipManager.getInstance().processGetCodeServerResponse(result.getJSONObject("FICS").get("BODY1").toString());
                                        Bundle extras = new Bundle();
                                        extras.putString("oob_code", oobCode);
                                        extras.putString("msisdn", Common.getInstance().getMsisdn());
                                        if (!TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()))
                                            extras.putString("number", Common.getInstance().getVoopeeNumber());
                                        // Here content_type falls back only to the MSISDN, not to
                                        // oobCode as the failure events do.
                                        extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? Common.getInstance().getMsisdn() : Common.getInstance().getVoopeeNumber()));
                                        SignUpActivity.getInstance().analytics.logEvent("get_code_success", extras);
                                    } catch (NullPointerException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    new StringBuilder("oobTry: ").append(retryCount);
                                    Bundle extras = new Bundle();
                                    extras.putString("oob_code", oobCode);
                                    extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
                                    extras.putString("get_code_response", SignUpActivity.getInstance().getString(2131624866));
                                    SignUpActivity.getInstance().analytics.logEvent("get_code_fail_025", extras);
                                    // With no attempt counted yet, the whole OOB request is
                                    // started again instead of re-posting GetCode, and the
                                    // restart is counted as an attempt.
                                    if (retryCount == 0) {
                                        // requestOobCode starts a GetCodeTimer only on its non-SMS
                                        // path; on the OOB path no timer runs until OobSubscriber
                                        // starts one, so the old one is cancelled here.
                                        if (timeoutTimer != null) {
                                            timeoutTimer.cancel();
                                        }
                                        retryCount++;
                                        requestOobCode();
                                    } else {
                                        // errorCount is compared before it is raised. Starting at
                                        // 0, the first three failures re-post and leave it at 1, 2
                                        // and 3; the fourth sees 3 > 2 and gives up.
                                        if ((errorCount++) > 2) {
                                            // give up after repeated failures
                                            if (timeoutTimer != null) {
                                                timeoutTimer.cancel();
                                            }
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            errorCount = 0;
                                            retryCount = 0;
                                            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                                            generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                                            generalerror.negativeText = "";
                                            GenericMaterialDialog.title = "";
                                            generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 026]").show();
                                            extras = new Bundle();
                                            extras.putString("oob_code", oobCode);
                                            extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
                                            extras.putString("get_code_response", SignUpActivity.getInstance().getString(2131624866));
                                            SignUpActivity.getInstance().analytics.logEvent("get_code_fail_026", extras);
                                            errorCount = 0;
                                        } else {
                                            // Re-posts with the same arguments while the current
                                            // timer keeps running; no new timer is started.
                                            postGetCodeRequest(code, user_agent, voopee, isPreCheck);
                                        }
                                    }
                                }
                                // PRIOLIST is read for any reply that has FICS, successful or not.
                                // Its ';'-separated entries rebuild the priority registration
                                // list; for example, "a;b" gives [a, b].
                                try {
                                    if (result.getJSONObject("FICS").has("PRIOLIST") && result.getJSONObject("FICS").get("PRIOLIST") != null) {
                                        new StringBuilder("PRIOLIST: ").append(result.getJSONObject("FICS").get("PRIOLIST").toString());
                                        try {
                                            PriorityRegList.rebuildPrioList(Arrays.asList(result.getJSONObject("FICS").get("PRIOLIST").toString().split(";")));
                                        } catch (NullPointerException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // A null reply or one without x-function is logged as
                            // get_code_fail_027, then the attempt ends with the counters reset and
                            // the Ref 027 dialog.
                            Bundle extras = new Bundle();
                            extras.putString("oob_code", oobCode);
                            extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
                            extras.putString("get_code_response", "no json response from get code -> " + SignUpActivity.getInstance().getString(2131624866));
                            SignUpActivity.getInstance().analytics.logEvent("get_code_fail_027", extras);

                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                            }
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            errorCount = 0;
                            retryCount = 0;
                            GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                            generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                            generalerror.negativeText = "";
                            GenericMaterialDialog.title = "";
                            generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 027]").show();
                        }
                    } catch (Exception e) {
                        // Any other exception, such as a missing FICS, ends the attempt with the
                        // counters reset and the Ref 028 dialog. NullPointerExceptions inside the
                        // BODY1 branch are caught there and only printed.
                        e.printStackTrace();
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        errorCount = 0;
                        retryCount = 0;
                        GenericMaterialDialog generalerror = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(4);
                        generalerror.positiveText = VoopeeApplication.getAppContext().getString(2131624907);
                        generalerror.negativeText = "";
                        GenericMaterialDialog.title = "";
                        generalerror.setMessage(StringUtils.getString(2131625480) + " [Ref: 028]").show();
                        Bundle extras = new Bundle();
                        extras.putString("oob_code", oobCode);
                        extras.putString("content_type", (TextUtils.isEmpty(Common.getInstance().getVoopeeNumber()) ? (TextUtils.isEmpty(Common.getInstance().getMsisdn()) ? oobCode : Common.getInstance().getMsisdn()) : Common.getInstance().getVoopeeNumber()));
                        extras.putString("get_code_response", "catch clause - > " + SignUpActivity.getInstance().getString(2131624866));
                        SignUpActivity.getInstance().analytics.logEvent("get_code_fail_028", extras);
                    }
                }
            }
        });
        // THREAD_POOL_EXECUTOR lets re-posts and other AsyncTasks run in parallel instead of
        // queueing on the serial executor.
        httpPostGetCodeAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code, user_agent, voopee);
    }

    /**
     * Shows the terms, privacy or data page in one reused dialog. The dialog, WebView and client
     * are built on first use, and every call clears the view, sets the page title and loads its
     * address.
     */
    private void showWebPage(int page) {
        if (webDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.getInstance());
            LayoutInflater inflater = LayoutInflater.from(SignUpActivity.getInstance());
            View dialogView = inflater.inflate(2131427703, null);
            webDialog = builder.create();
            // Setting here the view and paddings
            webDialog.setView(dialogView, 0, 0, 0, 0);

            webView = (WebView) dialogView.findViewById(2131298541);
            final ProgressBar progress = (ProgressBar) dialogView.findViewById(2131298542);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    SignUpActivity.getInstance().startActivity(intent);
                    return true;
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    progress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The progress bar shows while a page loads, and the WebView is made visible
                    // once a page finishes.
                    progress.setVisibility(View.GONE);
                    webView.setVisibility(View.VISIBLE);
                }
            });

            // Cached copies are used when present, even if expired, and the network is used
            // otherwise.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            View cancel = dialogView.findViewById(2131296590);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    webDialog.dismiss();
                }
            });
            webDialog.setTitle(null);
        }
        // Clear the WebView data
        webView.clearView();
        // An unknown page value keeps the previous title and loads nothing before the dialog is
        // shown.
        if (page == TERMS_PAGE) {
            String pageTitle = VoopeeApplication.getAppContext().getString(2131625269);
            webDialog.setTitle(pageTitle);
            webView.loadUrl("http://company.example/terms-of-services/");
        } else if (page == PRIVACY_PAGE) {
            String pageTitle = VoopeeApplication.getAppContext().getString(2131624979);
            webDialog.setTitle(pageTitle);
            webView.loadUrl("http://docs.company.example/LEGAL/PrivacyPolicy.html");
        } else if (page == DATA_PAGE) {
            String pageTitle = VoopeeApplication.getAppContext().getString(2131624255);
            webDialog.setTitle(pageTitle);
            webView.loadUrl("http://docs.company.example/LEGAL/DataPolicy.html");
        }
        webDialog.show();
    }

    /**
     * Asks for the PHONE_CONTACTS_STORAGE_PERMISSIONS group through PermissionUtils from the
     * current SignUpActivity, with a rationale string and request code 111.
     */
    public static void requestPhonePermissions() {
        PermissionUtils.requestMultiplePermissions(SignUpActivity.getInstance(), Utils.getString(VoopeeApplication.getAppContext(), 2131625106), 111, 111, PermissionUtils.VIEW_SIGN_UP_ACCOUNT,
                PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
    }

}
