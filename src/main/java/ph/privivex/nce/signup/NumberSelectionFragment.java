/*
 * Lets a user who is signing up pick a phone number from a list the server supplies, shown on a
 * wheel picker, and then register that number. getNumbers requests the list, either over HTTP
 * through HttpPostGetNumbersAsyncTask when SettingsProvider.HTTP_SIGNUP_WS_ENABLED is set or
 * through HalfPriceService.initialRegister otherwise. It fills the picker via formatNumbers and
 * showNumbers, and goes straight on to signUp when the profile already names a listed number.
 * signUp posts the picked entry; an SMS reply is stored as a received message and
 * SIGN_UP_SUCCESSFUL is raised, while onSipStateChanged turns states into the next step or an
 * error dialog. Both requests share one static CountDownTimer, one progress dialog and the static
 * timedOut flag, so a reply arriving after its timer expired is dropped, and cancelTimers ends
 * both waits.
 */
package ph.privivex.nce.signup;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.carbswang.android.numberpickerview.library.NumberPickerView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.NewsTable;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.LocalSipProfile;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEUIDGeneratorUtils;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Kept as a lazily created singleton in instance so callers reach the same fragment and picker;
 * onDestroy clears that reference, so the next getInstance call builds a fresh fragment.
 */
public class NumberSelectionFragment extends OptimizedFragment implements AdapterView.OnItemClickListener {
    private static NumberSelectionFragment instance;
    /**
     * Raw numbers as split from the semicolon-separated list; entry i here matches label i in
     * numberLabels and picker position i, which is how a picker value is turned back into a
     * number.
     */
    String[] numbers;
    String[] numberLabels;
    private AlertDialog alertDialog;
    private final int minValue = 100000;
    private final int maxValue = 999999;
    private int maxRetries = 10;
    private Random random = null;

    /**
     * Static and shared by the get-numbers and sign-up waits: starting either one cancels the
     * timer still running, and cancelTimers or onDestroy stops it.
     */
    static CountDownTimer countDownTimer;

    /**
     * One progress dialog reused by both requests; cancelTimers dismisses it but keeps the
     * reference, which is why the onTick handlers check isShowing before showing a new one.
     */
    Dialog progressDialog = null;

    /**
     * Static because the static showNumbers writes labels into it; it is only assigned in
     * onCreateView, so showNumbers and onSipStateChanged need the view to have been built first.
     */
    private static NumberPickerView numberPicker;
    // Set once the request timer expires; responses arriving afterwards are ignored.
    static boolean timedOut = false;

    /**
     * Resolved on the first getNumbers call that finds a non-null service, then kept; see the
     * choice made there.
     */
    private HalfPriceService halfPriceService = null;

    /**
     * Returns the cached fragment, creating one on the first call or after onDestroy has cleared
     * it.
     */
    public static NumberSelectionFragment getInstance() {
        if (instance == null) {
            instance = new NumberSelectionFragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View nsView = inflater.inflate(R.layout.number_selection_fragment, container, false);
        numberPicker = (NumberPickerView) nsView.findViewById(R.id.picker);
        // Seeds the picker with a single empty label so it has a valid displayed array before any
        // numbers are loaded; loadNumbers replaces it.
        numberPicker.refreshByNewDisplayedValues(new String[]{ "" });
        numberPicker.setDividerColor(Common.getInstance().getThemeColor());
        numberPicker.setSelectedTextColor(Common.getInstance().getThemeColor());
        numberPicker.setPadding(25,25,25,25);
        return nsView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the picker from the list cached in Common as soon as the activity exists, so a
        // list fetched earlier shows without a new request.
        loadNumbers();
    }

    private void loadNumbers() {
        // The cached value is semicolon-separated, e.g. "A;B;C" gives three entries; with nothing
        // cached numbers stays null and the picker shows one empty label.
        String availableNumbersStr = Common.getInstance().getAvailableNumbers();
        numbers = availableNumbersStr != null ? availableNumbersStr.split(";") : null;
        numberLabels = formatNumbers(numbers);
        showNumbers(numberLabels);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The screen name is logged when the user leaves this screen, not when it opens.
        Common.getInstance().logScreen("Number Selection");
    }

    /**
     * Maps raw numbers one for one to display labels, each normalised by Constants.normalizeNumber
     * and then formatted by PhoneUtils.formatPhoneNumber, so the output length equals the input
     * length and indexes stay aligned with numbers.
     */
    static String[] formatNumbers(String[] availableNumbers) {
        String[] tmpName;
        if (availableNumbers != null) {
            int nameCount = availableNumbers.length;
            tmpName = new String[nameCount];

            for (int i = 0; i < nameCount; i++) {
                tmpName[i] = PhoneUtils.formatPhoneNumber(Constants.normalizeNumber(availableNumbers[i]));
            }
        } else {
            // A null input yields a one-element array holding the empty string instead of null, so
            // the result can always be handed to the picker.
            tmpName = new String[]{ "" };
        }
        return tmpName;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }


    /**
     * Handles SipManager states during sign-up: the success path, a reload of the cached list, or
     * an error for every other state; each of the three branches calls cancelTimers.
     */
    public final void onSipStateChanged(final SipManagerState state) {
        new StringBuilder("SignUpDebug --> state: ").append(state);
        switch (state) {
            case SIGN_UP_SUCCESSFUL:
                // The picker position indexes numbers directly, so numbers must be non-null and
                // the position below numbers.length, which holds when the picker was filled from
                // this same array.
                int selectedValue = numberPicker.getValue();
                String selectedNumber = numbers[selectedValue];

                // The attempt counter is reset and the chosen number stored, and saveSettings runs
                // after both setters so it sees the new values.
                Common.getInstance().setSignUpAttempts(0);
                Common.getInstance().setUserNumber(selectedNumber);
                Common.getInstance().saveSettings();

                Common.getInstance().setSignUpStep(4);

                // Marks the account as freshly signed up and seeds one news entry; the six arrays
                // are parallel and hold one element each.
                Prefs.putBoolean2("newsFreshSignUP", true);
                NewsTable.insertNews(new String[]{"Talkpoint"}, new String[]{"Talkpoint"}, new String[]{"http://www.talkpoint.example"},
                        new String[]{""}, new String[]{"default"}, new String[]{"1"});
                cancelTimers();

                SignUpActivity.getInstance().showFragment(4);
                break;
            // This state carries no data, so the list is reloaded from the value cached in Common
            // rather than from a response object.
            case SIGN_UP_GET_NUMBERS_DONE : {
                cancelTimers();
                loadNumbers();
                break;
            }
            // Any state other than the two above, including ones this screen does not expect, ends
            // the wait and shows the busy dialog tagged Ref 063.
            default:
                cancelTimers();

                Bundle options6 = new Bundle();
                SignUpActivity.getInstance().analytics.logEvent("get_numbers_fail_063", null);
                GenericMaterialDialog errMgs3 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(27);

                errMgs3.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                errMgs3.negativeButtonText = "";
                // title is static on GenericMaterialDialog and is not reset after show, so each
                // error path in this class sets it, some to an empty string, before showing its
                // dialog.
                GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.server_is_busy);
                errMgs3.setMessage(StringUtils.getString(R.string.number_system_is_busy)+" [Ref: 063]").show();
                break;
        }
    }

    /**
     * Shown again after the code was accepted: the numbers are fetched anew.
     */
    public final void refresh() {
        // Runs the full getNumbers path, including the network check, the progress dialog and a
        // new timeout timer.
        getNumbers();
    }

    /**
     * Empties the picker until new numbers arrive.
     */
    public final void clearInput() {
        // With numbers null, signUp skips passing a picked number to HalfPriceService, so any
        // selection it already holds stays in place.
        numbers = null;
        numberLabels = formatNumbers(null);
        // The picker only exists once onCreateView has run, so this method can be called before
        // the view is built.
        if (numberPicker != null) {
            numberPicker.refreshByNewDisplayedValues(numberLabels);
        }
    }

    /**
     * Requests the number list: no network info reports Ref 060, a network that is not CONNECTED
     * reports Ref 059, and a connected one sends the request and then starts the timeout timer.
     */
    public final void getNumbers() {
        if (halfPriceService == null) {
            // Uses the activity's HalfPriceService if it is set, otherwise SipManager's when a
            // SipManager exists, otherwise the activity's null value; a null result leaves the
            // field null, so the next call tries again.
            halfPriceService = SignUpActivity.getInstance().halfPriceService == null ? SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : SignUpActivity.getInstance().halfPriceService : SignUpActivity.getInstance().halfPriceService;
        }
        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
        if (netInfo != null) {
            switch (netInfo.getState()) {
                case CONNECTED:
                    // An existing dialog is reused even if it was dismissed; in that case the
                    // first timer tick shows a new one because isShowing is false.
                    if (progressDialog == null) {
                        progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "",
                                VoopeeApplication.getAppContext().getString(R.string.retrieving_numbers), true, false);
                    }
                    progressDialog.setCancelable(false);
                    final String msisdn = Common.getInstance().getMsisdn();
                    // The same MSISDN is set both as the number and as the profile user name in
                    // HalfPriceService before either request path runs.
                    HalfPriceService.setMsisdn(msisdn);
                    HalfPriceService.setProfileUserName(msisdn);

                    if (SettingsProvider.HTTP_SIGNUP_WS_ENABLED) {
                        SipManager.getInstance().setStatusChanged(SipManagerState.MSISDN_REGISTER);
                        // The SIP password from the local profile is sent as the API key;
                        // requestNumbers puts it before the MSISDN in the CODE field.
                        String xapikey = HalfPriceService.localProfile.getSipPassword();
                        (new HttpPostGetNumbersAsyncTask(new GetNumbersInterface() {
                            @Override
                            public void onResponse(JSONObject result) {
                                // A reply after onFinish has set timedOut is discarded, because
                                // the user already has the retry dialog in front of them.
                                if (!timedOut) {
                                    try {
                                        // requestNumbers returns an empty JSONObject when the post
                                        // throws, so a transport failure arrives here as a result
                                        // without x-function and goes to the busy dialog in the
                                        // else branch, as a null result does.
                                        if (result != null && result.has("x-function")) {
                                            if(result.get("x-function") != null){
                                                new StringBuilder("x-function: ").append(result.get("x-function").toString());
                                            }

                                            // org.json's getJSONObject throws JSONException rather
                                            // than returning null when FICS is missing or not an
                                            // object, so such a reply goes to the catch below.
                                            // That catch stops the timer and progress dialog and
                                            // shows an error dialog.
                                            if (result.getJSONObject("FICS") != null) {
                                                // BODY1 holds the whole list as one
                                                // semicolon-separated string, e.g. "A;B" splits into
                                                // two entries.
                                                if (result.getJSONObject("FICS").has("BODY1") && result.getJSONObject("FICS").get("BODY1") != null) {
                                                    new StringBuilder("BODY1: ").append(result.getJSONObject("FICS").get("BODY1").toString());
                                                    String strNumbers = result.getJSONObject("FICS").get("BODY1").toString();
                                                    // Cached in Common so loadNumbers can restore the
                                                    // same list when the fragment is recreated.
                                                    Common.getInstance().setAvailableNumbers(strNumbers);
                                                    // The timer and progress dialog stop before the list
                                                    // is drawn, so onFinish cannot fire over a list
                                                    // already on screen.
                                                    cancelTimers();

                                                    numbers = strNumbers.split(";");
                                                    numberLabels = formatNumbers(numbers);

                                                    showNumbers(numberLabels);

                                                    // When the profile already names a number, the user
                                                    // is not asked to choose: the picker moves to that
                                                    // number and signUp runs at once.
                                                    if (!TextUtils.isEmpty(HalfPriceService.localProfile.getNumberSelected())) {
                                                        // contains is a substring test on the raw string
                                                        // while indexOf needs an exact entry; e.g. a
                                                        // selected "123" in the list "91234;555" passes here
                                                        // but gives index -1, so the picker keeps the
                                                        // position showNumbers set and signUp still runs.
                                                        if (strNumbers.contains(HalfPriceService.localProfile.getNumberSelected())) {
                                                            int selectedIndex = Arrays.asList(numbers).indexOf(HalfPriceService.localProfile.getNumberSelected());
                                                            if (selectedIndex >= 0) {
                                                                numberPicker.setValue(selectedIndex);
                                                            }
                                                            signUp();
                                                        } else {
                                                            // The named number is missing from the new list, so
                                                            // a not-found dialog is shown and signUp is not
                                                            // called; the picker still shows the new list.
                                                            GenericMaterialDialog errMgs4 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(30);

                                                            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.number_not_found);
                                                            errMgs4.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                                            errMgs4.negativeButtonText = "";
                                                            errMgs4.setMessage(VoopeeApplication.getAppContext().getString(R.string.number_not_fount)).show();
                                                        }
                                                    } else {
                                                        // String.split drops trailing empty strings, so a
                                                        // BODY1 made only of separators, such as ";;", gives
                                                        // length 0 and this dialog, while an empty BODY1
                                                        // gives one empty entry and no dialog.
                                                        if (numbers != null && numbers.length == 0) {
                                                            GenericMaterialDialog errMgs4 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(30);

                                                            GenericMaterialDialog.title = Utils.getString(VoopeeApplication.getAppContext(), R.string.number_not_found);
                                                            errMgs4.positiveButtonText = Utils.getString(VoopeeApplication.getAppContext(), R.string.ok);
                                                            errMgs4.negativeButtonText = "";
                                                            errMgs4.setMessage(Utils.getString(VoopeeApplication.getAppContext(), R.string.error_contacting_server)).show();
                                                        }
                                                    }
                                                } else {
                                                    // A FICS object without BODY1 is reported as a busy
                                                    // server, with no Ref tag.
                                                    cancelTimers();

                                                    GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(27);

                                                    errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                                    errMgs2.negativeButtonText = "";
                                                    GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.server_is_busy);
                                                    errMgs2.setMessage(SignUpActivity.getInstance().getString(R.string.number_system_is_busy)).show();
                                                }
                                            }
                                        } else {
                                            // Reached for a null result or one lacking x-function,
                                            // including the empty object a failed post produces.
                                            cancelTimers();

                                            GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(27);

                                            errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                            errMgs2.negativeButtonText = "";
                                            GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.server_is_busy);
                                            errMgs2.setMessage(SignUpActivity.getInstance().getString(R.string.number_system_is_busy)).show();
                                        }
                                    } catch (JSONException e) {
                                        // Any JSONException in the handler, including a missing or
                                        // non-object FICS, ends the wait and shows the generic
                                        // communication error with an empty title.
                                        e.printStackTrace();
                                        cancelTimers();

                                        GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(27);

                                        errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                                        errMgs2.negativeButtonText = "";
                                        GenericMaterialDialog.title = "";
                                        errMgs2.setMessage(StringUtils.getString(R.string.error_in_communicating_server)).show();
                                    }
                                }
                            }
                        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{xapikey, msisdn});
                    } else {
                        // Without the HTTP service the request goes through
                        // HalfPriceService.initialRegister; the timer below bounds this path as
                        // well.
                        HalfPriceService.initialRegister(SipManagerState.MSISDN_REGISTER);
                    }

                    // Whatever timer is still running, from either request, is cancelled before
                    // the new one replaces it, so only one onFinish can fire.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Ticks once a second for SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT
                    // milliseconds; e.g. a value of 30000 would give about 30 ticks before
                    // onFinish.
                    countDownTimer = new CountDownTimer(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT, 1000L) {
                        @Override
                        public final void onTick(long millisUntilFinished) {
                            new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                            // Each tick clears timedOut, so an expiry left over from an earlier
                            // request does not block this request's reply once the timer is
                            // running.
                            timedOut = false;
                            // Shows the waiting dialog again whenever it is missing or has been
                            // dismissed, so the user keeps seeing progress until a reply or
                            // onFinish.
                            if (progressDialog == null || progressDialog != null && !progressDialog.isShowing()) {
                                progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "",
                                        VoopeeApplication.getAppContext().getString(R.string.retrieving_numbers), true, false);
                                progressDialog.setCancelable(false);
                            }
                        }

                        @Override
                        public final void onFinish() {
                            // From here on the pending reply is ignored; the type 8 dialog offers
                            // try again or cancel and is tagged Ref 058.
                            timedOut = true;

                            new StringBuilder("Showing options... ").append(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT / 1000).append(" second timer has expired.");

                            Bundle options3 = new Bundle();
                            SignUpActivity.getInstance().analytics.logEvent("get_numbers_fail_058", null);
                            GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(8);

                            GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.server_is_busy);
                            errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                            errMgs2.setNegativeButtonText(R.string.cancel)
                                    .setMessage(StringUtils.getString(R.string.number_system_is_busy)+" [Ref: 058]").show();
                        }
                    };
                    countDownTimer.start();
                    break;
                default:
                    // Any network state other than CONNECTED logs get_numbers_fail_059 and shows
                    // the no-connection dialog; no request is sent and no timer starts.
                    Bundle options5 = new Bundle();
                    SignUpActivity.getInstance().analytics.logEvent("get_numbers_fail_059", null);
                    GenericMaterialDialog errMgs7 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);

                    GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.no_connection_title);
                    errMgs7.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                    errMgs7.negativeButtonText = "";
                    errMgs7.setIcon(R.drawable.icon_no_network)
                            .setMessage(StringUtils.getString(R.string.no_wifi_msg)+" [Ref: 059]").show();
                    break;
            }
        } else {
            // No active network info at all: logs get_numbers_fail_060 and shows the same
            // no-connection dialog, tagged Ref 060.
            Bundle options4 = new Bundle();
            SignUpActivity.getInstance().analytics.logEvent("get_numbers_fail_060", null);
            GenericMaterialDialog errMgs6 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);

            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.no_connection_title);
            errMgs6.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
            errMgs6.negativeButtonText = "";
            errMgs6.setIcon(R.drawable.icon_no_network)
                    .setMessage(StringUtils.getString(R.string.no_wifi_msg)+" [Ref: 060]").show();
        }
    }


    /**
     * Registers the picked number: same network checks as getNumbers (Ref 062 for no network info,
     * Ref 034 for not connected), then the sign-up wait dialog, the request and its own timeout
     * timer.
     */
    public final void signUp() {
        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
        if (netInfo != null) {
            switch (netInfo.getState()) {
                case CONNECTED:
                    // Any earlier dialog, such as the one from getNumbers, is dismissed first so
                    // only the sign-up wait dialog remains on screen.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }

                    progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "",
                            VoopeeApplication.getAppContext().getString(R.string.please_wait_sign_up), true);
                    progressDialog.setCancelable(false);

                    // The picker position is used when it is in range; otherwise a list with a
                    // single entry uses that entry, and any other case leaves the selection in
                    // HalfPriceService as it was.
                    if (numbers != null) {
                        if (numberPicker.getValue() < numbers.length) {
                            HalfPriceService.setSelectedNumber(numbers[numberPicker.getValue()]);
                        } else if (numbers.length == 1) {
                            HalfPriceService.setSelectedNumber(numbers[0]);
                        }
                    }

                    if (SettingsProvider.HTTP_SIGNUP_WS_ENABLED) {
                        SipManager.getInstance().setStatusChanged(SipManagerState.MSISDN_REGISTER_SIGN_UP);
                        String xapikey = HalfPriceService.localProfile.getSipPassword();
                        // The user name sent is read from the profile after the selection above
                        // has been handed to HalfPriceService.
                        String username = HalfPriceService.localProfile.getNumberSelected();
                        final String msisdn = Common.getInstance().getMsisdn();

                        (new HttpPostSignUpAsyncTask(new SignUpInterface() {
                            @Override
                            public void onResponse(JSONObject result) {
                                if (!timedOut) {
                                    try {
                                        if (result != null && result.has("x-function")) {
                                            new StringBuilder("result: ").append(result.toString(2));
                                            if(result.get("x-function") != null){
                                                new StringBuilder("x-function: ").append(result.get("x-function").toString());
                                            }

                                            if (result.getJSONObject("FICS") != null) {
                                                // SMS_MSG in FICS marks success: the server's
                                                // message is stored as a received SMS, the profile
                                                // takes the number, SIGN_UP_SUCCESSFUL is raised and
                                                // sign_up_success is logged with the number.
                                                if (result.getJSONObject("FICS").has("SMS_MSG") && result.getJSONObject("FICS").get("SMS_MSG") != null) {

                                                    // Calendar.MILLISECOND is only the millisecond
                                                    // within the current second, 0 to 999, not a full
                                                    // timestamp.
                                                    long timeLaps = Calendar.getInstance().get(Calendar.MILLISECOND);

                                                    // XSRTS, when present, is parsed as a long and used
                                                    // as the time; otherwise the device clock plus the
                                                    // server offset held by Common is used.
                                                    long smsReceivedTime = result.getJSONObject("FICS").opt("XSRTS") != null
                                                            ? Long.valueOf(result.getJSONObject("FICS").get("XSRTS").toString())
                                                            : System.currentTimeMillis() + Common.getInstance().getServerTimeOffset();
                                                    LocalSipProfile localSipProfile = HalfPriceService.localProfile;
                                                    String selectedNumber = localSipProfile.getNumberSelected();

                                                    // The message UID is generated from the selected
                                                    // number.
                                                    String newUID = NCEUIDGeneratorUtils.generateUid(selectedNumber, false);

                                                    // SMS_FROM is read before the insert, so a reply
                                                    // that has SMS_MSG but lacks SMS_FROM throws into
                                                    // the catch below and stores nothing; the time
                                                    // passed is smsReceivedTime times 1000 plus
                                                    // timeLaps, e.g. 1000 and 250 give 1000250.
                                                    NCESMSServiceImpl.getInstance().insertReceivedMessageDetails(newUID, result.getJSONObject("FICS").get("SMS_FROM").toString(), null, result.getJSONObject("FICS").get("SMS_MSG").toString(), smsReceivedTime * 1000L + timeLaps, true, null);

                                                    localSipProfile.setUserName(selectedNumber);
                                                    localSipProfile.setDisplayName(selectedNumber);

                                                    SipManager.getInstance().setStatusChanged(SipManagerState.SIGN_UP_SUCCESSFUL);
                                                    Bundle parameters = new Bundle();
                                                    parameters.putString("number", selectedNumber);
                                                    SignUpActivity.getInstance().analytics.logEvent("sign_up_success", parameters);

                                                } else {
                                                    // No SMS_MSG: the timer is cancelled, though not
                                                    // cleared, and the dialog dismissed before deciding
                                                    // what to show.
                                                    if (countDownTimer != null) {
                                                        countDownTimer.cancel();
                                                    }
                                                    if (progressDialog != null) {
                                                        progressDialog.dismiss();
                                                    }
                                                    // An ERRORTXT reply triggers a fresh getNumbers,
                                                    // which loads a new list and starts a new timer; a
                                                    // reply with neither SMS_MSG nor ERRORTXT shows Ref
                                                    // 029.
                                                    if (result.getJSONObject("FICS").has("ERRORTXT") && result.getJSONObject("FICS").get("ERRORTXT") != null) {
                                                        getNumbers();
                                                    } else {
                                                        Bundle options2 = new Bundle();
                                                        SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_029", null);
                                                        GenericMaterialDialog errMgs = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(9);

                                                        GenericMaterialDialog.title = "";
                                                        errMgs.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                                                        errMgs.setNegativeButtonText(R.string.cancel)
                                                                .setMessage(StringUtils.getString(R.string.error_in_communicating_server)+" [Ref: 029]").show();
                                                    }
                                                }

                                                // PRIOLIST is handled whether or not SMS_MSG was
                                                // present: it is split on semicolons and passed to
                                                // PriorityRegList.rebuildPrioList, and a
                                                // NullPointerException from that call is logged
                                                // without ending the handler.
                                                if (result.getJSONObject("FICS").has("PRIOLIST") && result.getJSONObject("FICS").get("PRIOLIST") != null) {
                                                    new StringBuilder("PRIOLIST: ").append(result.getJSONObject("FICS").get("PRIOLIST").toString());
                                                    try {
                                                        PriorityRegList.rebuildPrioList(Arrays.asList(result.getJSONObject("FICS").get("PRIOLIST").toString().split(";")));
                                                    } catch (NullPointerException ess) {
                                                        ess.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                Bundle options3 = new Bundle();
                                                SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_030", null);

                                                if (countDownTimer != null) {
                                                    countDownTimer.cancel();
                                                }
                                                if (progressDialog != null) {
                                                    progressDialog.dismiss();
                                                }

                                                if (SignUpActivity.getInstance() != null) {
                                                    SignUpActivity.getInstance().showContent();
                                                }

                                                GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(9);

                                                GenericMaterialDialog.title = "";
                                                errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                                                errMgs2.setNegativeButtonText(R.string.cancel)
                                                        .setMessage(StringUtils.getString(R.string.error_in_communicating_server)+" [Ref: 030]").show();
                                            }
                                        } else {
                                            // Reached for a null result or one without x-function,
                                            // including the empty object requestSignUp returns
                                            // when the post throws; shows Ref 031.
                                            if (countDownTimer != null) {
                                                countDownTimer.cancel();
                                            }
                                            Bundle options3 = new Bundle();
                                            SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_031", null);
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(9);

                                            GenericMaterialDialog.title = "";
                                            errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                                            errMgs2.setNegativeButtonText(R.string.cancel)
                                                    .setMessage(StringUtils.getString(R.string.error_in_communicating_server)+" [Ref: 031]").show();
                                        }
                                    } catch (JSONException e) {
                                        // Covers a missing or non-object FICS and a missing
                                        // SMS_FROM; the wait ends, showContent restores the
                                        // activity's content and Ref 032 is shown.
                                        e.printStackTrace();
                                        Bundle options3 = new Bundle();
                                        SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_032", null);

                                        if (countDownTimer != null) {
                                            countDownTimer.cancel();
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }

                                        if (SignUpActivity.getInstance() != null) {
                                            SignUpActivity.getInstance().showContent();
                                        }
                                        GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(9);

                                        GenericMaterialDialog.title = "";
                                        errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                                        errMgs2.setNegativeButtonText(R.string.cancel)
                                                .setMessage(StringUtils.getString(R.string.error_in_communicating_server)+" [Ref: 032]").show();
                                    }
                                }
                            }
                        })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{xapikey, username, msisdn});
                    } else {
                        HalfPriceService.initialRegister(SipManagerState.MSISDN_REGISTER_SIGN_UP);
                    }

                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    countDownTimer = new CountDownTimer(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT, 1000L) {
                        @Override
                        public final void onTick(long millisUntilFinished) {
                            new StringBuilder("onTick   --->  ").append(millisUntilFinished / 1000);
                            timedOut = false;
                            // Unlike the get-numbers timer, this one checks that SignUpActivity
                            // still exists before showing a dialog on it.
                            if (SignUpActivity.getInstance() != null && (progressDialog == null || progressDialog != null && !progressDialog.isShowing())) {
                                progressDialog = ProgressDialog.show(SignUpActivity.getInstance(), "",
                                        VoopeeApplication.getAppContext().getString(R.string.please_wait_sign_up), true, false);
                                progressDialog.setCancelable(false);
                            }
                        }

                        @Override
                        public final void onFinish() {
                            new StringBuilder("Showing options... ").append(SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT / 1000).append(" second timer has expired.");

                            // timedOut is set before the dialog is dismissed and Ref 033 shown, so
                            // a reply arriving later is ignored.
                            timedOut = true;

                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }

                            Bundle options3 = new Bundle();
                            SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_033", null);
                            GenericMaterialDialog errMgs2 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(9);

                            GenericMaterialDialog.title = SignUpActivity.getInstance().getString(R.string.server_is_busy);
                            errMgs2.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.try_again);
                            errMgs2.setNegativeButtonText(R.string.cancel)
                                    .setMessage(StringUtils.getString(R.string.number_system_is_busy)+" [Ref: 033]").show();
                        }
                    };
                    countDownTimer.start();
                    break;
                default:
                    // Network present but not CONNECTED: logs sign_up_fail_034 and shows the
                    // no-connection dialog; nothing is sent and no timer starts.
                    Bundle options4 = new Bundle();
                    SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_034", null);

                    GenericMaterialDialog errMgs6 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);

                    GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.no_connection_title);
                    errMgs6.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
                    errMgs6.negativeButtonText = "";
                    errMgs6.setIcon(R.drawable.icon_no_network)
                            .setMessage(StringUtils.getString(R.string.no_wifi_msg)+" [Ref: 034]").show();
                    break;
            }
        } else {
            // No active network info: logs sign_up_fail_062 and shows the no-connection dialog
            // tagged Ref 062.
            Bundle options4 = new Bundle();
            SignUpActivity.getInstance().analytics.logEvent("sign_up_fail_062", null);

            GenericMaterialDialog errMgs6 = new GenericMaterialDialog(SignUpActivity.getInstance()).setDialogType(11);

            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString(R.string.no_connection_title);
            errMgs6.positiveButtonText = VoopeeApplication.getAppContext().getString(R.string.ok).toUpperCase();
            errMgs6.negativeButtonText = "";
            errMgs6.setIcon(R.drawable.icon_no_network)
                    .setMessage(StringUtils.getString(R.string.no_wifi_msg)+" [Ref: 062]").show();
        }
    }

    /**
     * Raw AsyncTask: doInBackground takes {apiKey, msisdn} in that order and runs the post off the
     * main thread, and onPostExecute hands the resulting JSONObject to the listener on the main
     * thread.
     */
    static class HttpPostGetNumbersAsyncTask extends AsyncTask {

        GetNumbersInterface listener = null;

        @Override
        protected Object doInBackground(Object[] params) {
            // The first parameter is the value getNumbers passes as xapikey and is forwarded as
            // the first argument of requestNumbers.
            String username = (String) params[0];
            String msisdn = (String) params[1];

            return requestNumbers(username, msisdn);
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject jsonResult = (JSONObject) result;
            super.onPostExecute(jsonResult);
            if (listener != null) {
                listener.onResponse(jsonResult);
            }
        }

        public HttpPostGetNumbersAsyncTask(GetNumbersInterface listener) {
            this.listener = listener;
        }

        /**
         * Builds {"x-function":"GetNumbers","FICS":{...}} where CODE joins key and MSISDN with a
         * semicolon, e.g. "K" and "M" give "K;M"; any exception during the post is swallowed and
         * the empty object created first is returned.
         */
        private static JSONObject requestNumbers(String xapikey, String msisdn) {
            JSONObject ficsSignUp = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                try {
                    json.put("x-function", "GetNumbers");
                    JSONObject jsonObj2 = new JSONObject();
                    jsonObj2.put("CODE", xapikey + ";" + msisdn);
                    jsonObj2.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                    json.put("FICS", jsonObj2);
                    json.toString(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Whatever HttpClient.postJson returns becomes the result passed to the listener.
                ficsSignUp = HttpClient.postJson(json);
            } catch (Exception e) {
            }
            return ficsSignUp;
        }
    }

    /**
     * Same pattern as the get-numbers task, but its parameters are {apiKey, username, msisdn} in
     * that order and the listener is a SignUpInterface.
     */
    static class HttpPostSignUpAsyncTask extends AsyncTask {

        SignUpInterface listener = null;

        @Override
        protected Object doInBackground(Object[] params) {
            String xapikey = (String) params[0];
            String username = (String) params[1];
            String msisdn = (String) params[2];

            return requestSignUp(xapikey, username, msisdn);
        }

        @Override
        protected void onPostExecute(Object result) {
            JSONObject jsonResult = (JSONObject) result;
            super.onPostExecute(jsonResult);
            if (listener != null) {
                listener.onResponse(jsonResult);
            }
        }

        public HttpPostSignUpAsyncTask(SignUpInterface listener) {
            this.listener = listener;
        }

        /**
         * Builds {"x-function":"SignUp","FICS":{...}} from the key, user name, MSISDN, push token,
         * cookie and user agent; as with requestNumbers, a failing post yields the empty object.
         */
        private static JSONObject requestSignUp(String xapikey, String username, String msisdn) {
            JSONObject ficsSignUp = new JSONObject();
            try {
                JSONObject json = new JSONObject();
                try {
                    json.put("x-function", "SignUp");
                    JSONObject jsonObj2 = new JSONObject();
                    jsonObj2.put("KEY", xapikey);
                    jsonObj2.put("USERNAME", username);
                    jsonObj2.put("MSISDN", msisdn);
                    // FirebaseInstanceId.getToken can return null before a token exists, and
                    // putting null into an org.json object removes the key, so TOKEN is then
                    // simply absent.
                    jsonObj2.put("TOKEN", FirebaseInstanceId.getInstance().getToken());
                    jsonObj2.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                    // The user agent reads <callerName>_Android_<SDK
                    // level>_<manufacturer>-<model>, e.g. SDK level 28 gives "..._Android_28_...".
                    jsonObj2.put("USER_AGENT",
                            HalfPriceService.callerName + "_Android_" +
                                    Build.VERSION.SDK_INT + "_" +
                                    Build.MANUFACTURER + "-" +
                                    Build.MODEL
                    );
                    json.put("FICS", jsonObj2);
                    json.toString(2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ficsSignUp = HttpClient.postJson(json);
            } catch (Exception e) {
            }
            return ficsSignUp;
        }
    }

    /**
     * Called on the main thread from onPostExecute with whatever requestSignUp returned.
     */
    public interface SignUpInterface {
        void onResponse(JSONObject jsonObject);
    }

    /**
     * Called on the main thread from onPostExecute with whatever requestNumbers returned.
     */
    public interface GetNumbersInterface {
        void onResponse(JSONObject jsonObject);
    }

    public NumberSelectionFragment() {
    }

    /**
     * Stops and clears the shared timer and dismisses the progress dialog while keeping its
     * reference; it can be called when neither is active.
     */
    final void cancelTimers() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        // Besides stopping the wait, the singleton is cleared and timedOut reset, so the next
        // instance starts with replies accepted.
        cancelTimers();
        instance = null;
        timedOut = false;
    }

    /**
     * Static, so it works only after onCreateView has assigned numberPicker; a null array leaves
     * the picker untouched.
     */
    static void showNumbers(String[] numbers) {
        if (numbers != null) {
            for (int i = 0; i < numbers.length; i++) {
                new StringBuilder().append(String.valueOf(i)).append(":::").append(numbers[i]);
            }
            numberPicker.refreshByNewDisplayedValues(numbers);
            // More than two labels preselect index 2, the third entry; e.g. five labels show the
            // third, while one or two keep the picker's own position.
            if (numbers.length > 2) {
                numberPicker.setValue(2);
            }
            // Next is enabled whenever there is at least one label, which includes the single
            // empty label formatNumbers returns for a null list.
            if (numbers.length > 0) {
                SignUpActivity.getInstance().enableNextButton();
            }
        }
    }
}
