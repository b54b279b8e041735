/*
 * Runs the access-code step of sign-up. A four-slot pin view collects a code, either typed by the
 * user or taken from an incoming SMS. startAccessCodeRequest sends that code with device and
 * number details as a background JSON POST, while a 60-second timer keeps a wait dialog up. The
 * response callback stores any returned profile names and passes the reply body to SipManager, or
 * it retries, or it shows an error dialog with a reference number. handleSipState takes a
 * SipManagerState and moves the sign-up activity to another fragment, to the client activity after
 * clearing local data, or to an error dialog. The fragment is a shared singleton, and
 * cancelPendingRequest is the common step that stops the timer and the wait dialog.
 */
package ph.privivex.nce.signup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.chaos.view.PinView;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.SmsReceiver;
import android.os.AsyncTask;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.SignUpIdentifierTable;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class EnterAccessCodeFragment extends OptimizedFragment {

    /**
     * Shared key event that deleteInput sends to the pin view. It is a single key-down of the
     * delete key, so each tap removes one character, as the keyboard's delete key would.
     */
    private static final KeyEvent deleteKeyEvent =
            new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);

    /**
     * Cached fragment returned by getInstance. onDestroy sets it back to null, so the next
     * getInstance call builds a new fragment.
     */
    private static EnterAccessCodeFragment instance = null;

    /**
     * The three view fields are filled by the generated ViewBinding class when ButterKnife.bind
     * runs. Until then they are null, and startAccessCodeRequest checks txtPinEntry for that case.
     */
    @BindView(R.id.txt_pin_entry)
    PinView txtPinEntry;

    @BindView(R.id.accessCodeReenterPhoneText)
    TextView accessCodeReenterPhoneText;

    @BindView(R.id.img_back_space)
    AppCompatImageView imgBackSpace;

    private TelephonyManager telephonyManager;
    private CountDownTimer countDownTimer;
    private ProgressDialog progressDialog;
    /**
     * Filled lazily: the sign-up activity's service is tried first, then SipManager's, and the
     * field can stay null if neither exists.
     */
    private HalfPriceService halfPriceService = null;
    /**
     * Counts GetCode replies that came back without BODY1. It is reset to 0 on timer expiry, on
     * the final retry failure and on a malformed reply.
     */
    private int retryCount = 0;

    private View rootView;

    /**
     * Creates the fragment on the first call and returns that same object until onDestroy clears
     * the field.
     */
    public static EnterAccessCodeFragment getInstance() {
        if (instance == null) {
            instance = new EnterAccessCodeFragment();
        }
        return instance;
    }

    /**
     * Can run before onCreateView, for example from the SMS listener. In that case it inflates the
     * layout through the activity's inflater, binds the views and sets up the pin view, so the
     * code can still be read.
     */
    public void startAccessCodeRequest () {
        if (txtPinEntry == null) {
            if (rootView == null) {
                rootView = SignUpActivity.getInstance().getLayoutInflater().inflate(R.layout.fragment_enter_access_code, null, false);
            }
            telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            ButterKnife.bind(this, rootView);
            setupPinEntry();
        }
        // If the pin entry still can't be found we return.
        if (txtPinEntry == null) return;

        SignUpActivity.getInstance().analytics.logEvent("get_access_code_init", null);

        // Without a network it only logs the 051 event and shows a dialog. No request is sent and
        // no timer is started.
        if (NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext())) {

            if (halfPriceService == null) {
                // Same fallback chain as onActivityCreated: the activity's service if set, else
                // SipManager's, else null.
                halfPriceService = SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
            }

            // Dismissing the earlier dialog before showing a new one keeps repeated calls from
            // stacking dialogs.
            if( progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.please_wait_label), true, false);
            // Only one timer may run. A second call cancels the old timer, and the new one starts
            // a full 60 seconds again.
            if(countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }

            // 60 000 ms in total with a tick every 1000 ms, so about 60 ticks. A reply handler
            // stops the timer through cancelPendingRequest.
            countDownTimer = new CountDownTimer (60 * 1000, 1000) {

                @Override
                public void onTick (long millisUntilFinished) {

                    // Does nothing while a dialog exists and is showing. When there is no dialog,
                    // or the current one is hidden and the activity is not finishing, the tick
                    // shows a new non-cancelable wait dialog, so the wait indicator comes back
                    // within a second.
                    if (progressDialog != null && (SignUpActivity.getInstance().isFinishing() || progressDialog.isShowing() || SignUpActivity.getInstance().isFinishing())) {

                    } else {
                        progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "", StringUtils.getString(R.string.please_wait_label), true);
                        progressDialog.setCancelable(false);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                System.out.println("onCancel");
                            }
                        });
                    }
                }

                @Override
                public void onFinish () {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    retryCount = 0;

                    SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_050", null);

                    GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(36);
                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.uh_oh_label);
                    GenericMaterialDialog okDialog = dialog.setPositiveTextRes(R.string.ok_btn);
                    okDialog.negativeButtonText = "";
                    okDialog.setIcon(2131232522).setMessage(StringUtils.getString(R.string.failed_access_code) + " [Ref: 050]").show();
                }
            };
            countDownTimer.start();

            // The code is stored in Common first, and the request reads it back from there, so
            // other code sees the code that was sent.
            Common.getInstance().setAccessCode(txtPinEntry.getText().toString());
            // User agent format is caller_Android_SDK_MANUFACTURER-MODEL. For example, caller name
            // "C", SDK 28, maker "Mk" and model "M1" give "C_Android_28_Mk-M1".
            requestGetCode(Common.getInstance().getAccessCode(), HalfPriceService.callerName + "_" + "Android" + "_" + Build.VERSION.SDK_INT + "_" + Build.MANUFACTURER + "-" + Build.MODEL, Common.getInstance().getMsisdn(), Common.getInstance().getVoopeeNumber());
        } else {

            SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_051", null);

            GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(11);
            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.oops_label);
            GenericMaterialDialog okDialog = dialog.setPositiveTextRes(R.string.ok_btn);
            okDialog.negativeButtonText = "";
            okDialog.setIcon(2131232522).setMessage(StringUtils.getString(2131624878) + " [Ref: 051]").show();
        }
    }

    /**
     * Sets up four cells of equal width and height, clears the text and disables Next, so every
     * setup starts empty with the button off. registerSmsListener runs even when no pin view was
     * bound.
     */
    private void setupPinEntry() {
        if(txtPinEntry != null) {
            txtPinEntry.setLineColor(ContextCompat.getColor(VoopeeApplication.getAppContext(), R.color.accentColor));
            txtPinEntry.setItemCount(4);
            txtPinEntry.setItemHeight(getResources().getDimensionPixelSize(R.dimen.pin_item_height));
            txtPinEntry.setItemWidth(getResources().getDimensionPixelSize(R.dimen.pin_item_height));
            txtPinEntry.setItemRadius(getResources().getDimensionPixelSize(R.dimen.pin_item_radius));
            txtPinEntry.setItemSpacing(getResources().getDimensionPixelSize(R.dimen.pin_item_spacing));
            txtPinEntry.setLineWidth(getResources().getDimensionPixelSize(R.dimen.pin_line_width));
            txtPinEntry.setAnimationEnable(true);
            txtPinEntry.setText("");
            SignUpActivity.getInstance().disableNextButton();
            txtPinEntry.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Next is enabled, and the keyboard hidden, only at exactly four characters.
                    // Typing a third digit keeps Next disabled, a fourth enables it, and deleting
                    // back to three disables it again.
                    if (s.length() == 4) {
                        // Enable sign up button...
                        SignUpActivity.getInstance().enableNextButton();
                        InputMethodManager imm = (InputMethodManager) SignUpActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(txtPinEntry.getWindowToken(), 0);
                    } else {
                        // Disable sign up button
                        SignUpActivity.getInstance().disableNextButton();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        registerSmsListener();
    }

    /**
     * An SMS matches in sign-up state 12 when it contains the server snippet. It also matches in
     * any state when it contains either of the other two snippets, because the && group is
     * evaluated before the two || tests.
     */
    public void registerSmsListener() {
        SmsReceiver.setListener(new SmsReceiver.SmsListener() {
            @Override
            public void onSmsReceived(String smsBody) {
                if(((Common.getInstance().getSignUpState() == 12) && !TextUtils.isEmpty(smsBody) && smsBody.contains(StringUtils.getString(R.string.server_code_sms_snippet)))
                        || smsBody.contains(StringUtils.getString(2131625577)) || smsBody.contains(StringUtils.getString(2131624342))) {

                    String snippet;
                    // When a body contains more than one snippet, the two other snippets take
                    // priority over the server snippet.
                    if (smsBody.contains(StringUtils.getString(2131625577))) {
                        snippet = StringUtils.getString(2131625577);
                    } else if (smsBody.contains(StringUtils.getString(2131624342))) {
                        snippet = StringUtils.getString(2131624342);
                    } else {
                        snippet = StringUtils.getString(R.string.server_code_sms_snippet);
                    }

                    // The code is the four characters before the first period after the snippet
                    int index2 = smsBody.indexOf(".", smsBody.indexOf(snippet));
                    // If no period follows the snippet, indexOf returns -1 and the guard fails.
                    // The guard also fails when the period sits before index 4. For example, a
                    // period at index 20 takes characters 16 to 19, and any spaces among them are
                    // removed.
                    if ((index2 - 4) >= 0) {
                        String code = smsBody.substring(index2 - 4, index2).replace(" ", "");

                        // Setting four characters fires the text watcher, which enables Next. The
                        // request is then sent at once, without a tap.
                        if(txtPinEntry != null) {
                            txtPinEntry.setText(code);
                            startAccessCodeRequest();
                        }
                    }
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // rootView is kept so that startAccessCodeRequest does not inflate a second layout after
        // this has run.
        rootView = inflater.inflate(R.layout.fragment_enter_access_code, container, false);

        telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        ButterKnife.bind(this, rootView);

        setupPinEntry();

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Same lookup as in startAccessCodeRequest, done once the activity exists.
        if (halfPriceService == null) {
            halfPriceService =  SignUpActivity.getInstance().halfPriceService != null ? SignUpActivity.getInstance().halfPriceService : SipManager.getInstance() != null ?  SipManager.getInstance().getHalfPriceService() : null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Clears any typed code, sets sign-up state 11 and asks the activity to show fragment 1.
     */
    @OnClick(R.id.accessCodeReenterPhoneText)
    public void reEnterPhoneNumber () {
        if(txtPinEntry != null && !TextUtils.isEmpty(txtPinEntry.getText())) {
            txtPinEntry.setText("");
        }
        Common.getInstance().setSignUpState(11);
        SignUpActivity.getInstance().showFragment(1);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Stops the timer and the wait dialog so no dialog appears after the fragment is gone, then
     * drops the singleton.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelPendingRequest();
        instance = null;
    }

    @OnClick(R.id.img_back_space)
    public void deleteInput() {
        txtPinEntry.dispatchKeyEvent(deleteKeyEvent);
    }

    /**
     * Both steps check for null, so this can run more than once. Cancelling the timer stops
     * onFinish and its 050 dialog. The dialog reference is kept after dismiss.
     */
    private void cancelPendingRequest() {
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;

        if( progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * The alert icon is reset and the wait UI stopped before any state is handled. READY does
     * nothing further.
     */
    public void handleSipState(SipManagerState pState) {

        Common.getInstance().setAlertIcon(0);

        cancelPendingRequest();

        // A local lookup that shadows the field, so this method does not depend on the view having
        // been bound.
        TelephonyManager telephonyManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        switch (pState) {
            case READY:
                break;
            case SIGN_UP:
                // SIM info is saved only when the SIM is ready and the identifier type is 2.
                // SIGN_UP, ALREADY_REGISTERED and GO_TO_MANDATORY_SCREEN repeat this same check.
                if((telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) && (Common.getInstance().getIdentifierType() == 2)) {
                    SignUpActivity.saveSimInfo();
                }
                // Acts only while the sign-up state is still 12. It stores the typed code as the
                // identifier, moves to state 2 and fragment 3, clears the profile and deletes the
                // cache and media directories.
                if (Common.getInstance().getSignUpState() == 12) {
                    SignUpIdentifierTable.saveIdentifier(txtPinEntry.getText().toString());
                    Common.getInstance().setSignUpState(2);
                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().showContent();
                    }
                    SignUpActivity.getInstance().showFragment(3);
                    SignUpActivity.getInstance().numberSelectionFragment.refresh();
                    Common.getInstance().setProfileName("");
                    Common.getInstance().setProfileUpdateTime(0);
                    Common.getInstance().setMyInfo(null);

                    NCEFileUtility.deleteDirectory(NCEFileUtility.getCacheDirectory().getAbsolutePath());
                    NCEFileUtility.deleteDirectory(NCEFileUtility.getMediaDirectory().getAbsolutePath());


                    // Removes the normalized own number from the contact manager's number set. If
                    // a contact matches the normalized msisdn, that contact's id is also removed
                    // from the id set.
                    ContactManager.getInstance().voopeeNumbers.remove(StringUtils.normalizeNumber(Common.getInstance().getVoopeeNumber()));
                    if(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getMsisdn())) != null) {
                        ContactManager.getInstance().voopeeContactIds.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getMsisdn())).getContactId());
                    }
                }

                break;
            // An existing account resets local state. A pending contact update is dropped before
            // caches, contacts, credentials, accounts and files are cleared. Then state becomes 9,
            // the client activity starts in a new task, and sign-up finishes.
            case ALREADY_REGISTERED:
                if((telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) && (Common.getInstance().getIdentifierType() == 2)) {
                    SignUpActivity.saveSimInfo();
                }
                Common.getInstance().setProfileName("");
                Common.getInstance().setProfileUpdateTime(0);
                SignUpIdentifierTable.saveIdentifier(txtPinEntry.getText().toString());
                ContactsContentObserver.updatePending = false;
                MessagesCache.getInstance().conversationsCache.evictAll();
                MessagesCache.getInstance().messagesCache.evictAll();
                MessagesCache.getInstance().contactsCache.evictAll();
                MessagesCache.getInstance().photosCache.evictAll();
                MessagesCache.getInstance().threadsCache.evictAll();
                NCEContactsServiceImpl.getInstance().clearContacts();
                NCEContactsServiceImpl.getInstance().setCredentials(null, null);
                AccountsUtils.removeAccounts();
                NCEFileUtility.deleteDirectory(NCEFileUtility.getCacheDirectory().getAbsolutePath());
                NCEFileUtility.deleteDirectory(NCEFileUtility.getMediaDirectory().getAbsolutePath());
                Common.getInstance().resetSignUpData();
                Common.getInstance().setSignUpState(9);
                Common.getInstance().setUnreadMessageCount(0);
                Common.getInstance().setMissedCallCount(0);
                // The client activity is started in a new task, and the sign-up activity is then
                // finished, so it is not left behind the new screen.
                Intent intent = new Intent(SignUpActivity.getInstance(), HalfPriceAndroidClientActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                SignUpActivity.getInstance().startActivity(intent);
                SignUpActivity.getInstance().finish();
                break;
            // The 056 dialog uses request code 28. showContent runs first so the dialog appears
            // over the normal content.
            case SIGN_UP_MAXIMUM_COUNT_REACHED:
                cancelPendingRequest();
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                    SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_056", null);
                    GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(28).setPositiveTextRes(R.string.ok_btn);
                    dialog.negativeButtonText = "";
                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.maximum_sign_up_count_reached);
                    dialog.setMessage(StringUtils.getString(R.string.ok_reached_maximum_sign_up_count) + " [Ref: 056]").show();
                }
                break;
            // Sets sign-up state 4 and shows fragment 4. No dialog is shown on this path.
            case GO_TO_MANDATORY_SCREEN:

                if((telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) && (Common.getInstance().getIdentifierType() == 2)) {
                    SignUpActivity.saveSimInfo();
                }

                Common.getInstance().setSignUpState(4);
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                }
                SignUpActivity.getInstance().showFragment(4);
                break;
            // The 057 dialog uses request code 26, and its title comes from
            // code_validation_error_1.
            case NUMBER_OR_COUNTRY_BLACK_LISTED:
                cancelPendingRequest();
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().showContent();
                    SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_057", null);
                    GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(26).setPositiveTextRes(R.string.ok_btn);
                    dialog.negativeButtonText = "";
                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.code_validation_error_1);
                    dialog.setMessage(StringUtils.getString(R.string.ok_number_or_country_black_listed) + " [Ref: 057]").show();
                }
                break;
            // Any state without its own case gets the 055 failure dialog with request code 27.
            default:
                cancelPendingRequest();
                if (SignUpActivity.getInstance() != null) {
                    SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_055", null);
                    GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(27).setPositiveTextRes(R.string.ok_btn);
                    dialog.negativeButtonText = "";
                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.uh_oh_label);
                    dialog.setMessage(StringUtils.getString(R.string.failed_access_code) + " [Ref: 055]").show();
                }
                break;
        }
    }

    /**
     * Sends one GetCode request on a local AsyncTask. A retry calls this method again with the
     * same arguments and does not touch the timer, so every retry shares the first 60-second
     * window.
     */
    private void requestGetCode (final String code, final String userAgent, final String msisdn, final String voopee) {
        class HttpPostGetCodeAsyncTask extends AsyncTask<String, Void, JSONObject> {
            WelcomeScreenFragment.GetCodeInterface listener;

            public HttpPostGetCodeAsyncTask(WelcomeScreenFragment.GetCodeInterface listener) {
                this.listener = listener;
            }

            @Override
            protected JSONObject doInBackground(String... params) {
                // The four params arrive in the order passed to executeOnExecutor: code, user
                // agent, msisdn, then voopee.
                return postGetCode(params[0], params[1], params[2], params[3]);
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                super.onPostExecute(result);
                if (listener != null) {
                    listener.onResponse(result);
                }
            }

            /**
             * Builds {"x-function":"GetCode","FICS":{...}}. VOOPEE is added only when it is
             * non-empty. If building throws, the partly filled request is still posted. If posting
             * throws, the empty JSONObject made first is returned, and the handler then takes the
             * 053 path because it has no x-function.
             */
            private JSONObject postGetCode(String code, String userAgent, String msisdn, String voopee) {
                JSONObject response = new JSONObject();
                try {
                    JSONObject request = new JSONObject();
                    try {
                        request.put("x-function", "GetCode");
                        JSONObject fics = new JSONObject();
                        fics.put("CODE", code);
                        fics.put("USER_AGENT", userAgent);
                        fics.put("MSISDN", msisdn);
                        fics.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                        if (!TextUtils.isEmpty(voopee)) {
                            fics.put("VOOPEE", voopee);
                        }
                        fics.put("UDID", Common.getInstance().getUdid());
                        fics.put("TOKEN", FirebaseInstanceId.getInstance().getToken());
                        request.put("FICS", fics);
                        request.toString(2);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    response = HttpClient.postJson(request);
                } catch (Exception e) {}
                return response;
            }
        }

        new HttpPostGetCodeAsyncTask(new WelcomeScreenFragment.GetCodeInterface() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    // Needs a non-null result with x-function. getJSONObject throws JSONException
                    // when FICS is missing or is not an object, which lands in the 054 catch.
                    if (result != null && result.has("x-function") && result.getJSONObject("FICS") != null) {

                        if (result.getJSONObject("FICS") != null) {

                            // A BODY1 value marks success: the wait UI is stopped, the profile is
                            // stored or cleared, and BODY1 goes to SipManager as text.
                            if (result.getJSONObject("FICS").has("BODY1") && result.getJSONObject("FICS").get("BODY1") != null) {

                                cancelPendingRequest();

                                // When FNAME is present, LNAME and EMAIL are read with opt, so
                                // either missing falls back to an empty string.
                                if (result.getJSONObject("FICS").has("FNAME") && result.getJSONObject("FICS").get("FNAME") != null) {
                                    MyInfo existingSignUpAccount = new MyInfo();
                                    existingSignUpAccount.setmFname(result.getJSONObject("FICS").get("FNAME") != null ? result.getJSONObject("FICS").get("FNAME").toString() : "");
                                    existingSignUpAccount.setmLname(result.getJSONObject("FICS").opt("LNAME") != null ? result.getJSONObject("FICS").opt("LNAME").toString() : "");
                                    existingSignUpAccount.setmEmail(result.getJSONObject("FICS").opt("EMAIL") != null ? result.getJSONObject("FICS").opt("EMAIL").toString() : "");
                                    Common.getInstance().setMyInfo(existingSignUpAccount);
                                } else {
                                    Common.getInstance().setProfileName("");
                                    Common.getInstance().setProfileUpdateTime(0);
                                    Common.getInstance().setMyInfo(null);
                                }
                                SipManager.getInstance().processGetCodeServerResponse(result.getJSONObject("FICS").get("BODY1").toString());

                                SignUpActivity.getInstance().analytics.logEvent("get_access_code_success", null);
                            } else {
                                // Post-increment compares the old value. Replies one to three
                                // without BODY1 see 0, 1 and 2 and retry. The fourth sees 3,
                                // resets the count and shows the 052 dialog, so at most four
                                // requests are sent.
                                if((retryCount++) > 2) {
                                    retryCount = 0;
                                    cancelPendingRequest();
                                    SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_052", null);
                                    GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(36);
                                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(2131624516);
                                    GenericMaterialDialog okDialog = dialog.setPositiveTextRes(R.string.ok_btn);
                                    okDialog.negativeButtonText = "";
                                    // The message fills access_code_summary with the formatted
                                    // msisdn.
                                    okDialog.setIcon(2131232522).setMessage(String.format(StringUtils.getString(R.string.access_code_summary), PhoneUtils.formatPhoneNumber(Common.getInstance().getMsisdn())) + " [Ref: 052]").show();
                                } else {
                                    requestGetCode(code, userAgent, msisdn, voopee);
                                }
                            }
                        }
                    } else {
                        // Reached on a null result or one without x-function. Retries stop, and
                        // the count is reset for the next attempt.
                        cancelPendingRequest();
                        retryCount = 0;
                        SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_053", null);
                        GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(36).setPositiveTextRes(R.string.ok_btn);
                        dialog.negativeButtonText = "";
                        GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.uh_oh_label);
                        dialog.setMessage(StringUtils.getString(R.string.failed_access_code) + " [Ref: 053]").show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    cancelPendingRequest();

                    if (SignUpActivity.getInstance() != null) {
                        SignUpActivity.getInstance().analytics.logEvent("get_access_code_fail_054", null);
                        GenericMaterialDialog dialog = new GenericMaterialDialog(SignUpActivity.getInstance()).setRequestCode(36).setPositiveTextRes(R.string.ok_btn);
                        dialog.negativeButtonText = "";
                        GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.uh_oh_label);
                        dialog.setMessage(StringUtils.getString(R.string.failed_access_code) + " [Ref: 054]").show();
                    }
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, code, userAgent, msisdn, voopee);
    }
}
