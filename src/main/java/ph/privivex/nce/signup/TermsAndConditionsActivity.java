/*
 * Shows the terms of service in a WebView and runs the first sign-up step. Submit is enabled only
 * once the agreement box is ticked, and it registers the selected number through
 * HttpPostSignUpAsyncTask or HalfPriceService.initialRegister. Meanwhile a SignUpTimeoutTimer
 * keeps a blocking dialog up and sets timeoutExpired when the wait ends. Success arrives as the
 * async reply or as a "sip state" extra in the launch or new intent, and leads to SignUpActivity.
 * When SipManager holds no HalfPriceService, the activity starts and binds one.
 */
package ph.privivex.nce.signup;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.FontUtils;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

/**
 * Activity class that handles the Terms and Condition page.
 *
 */
public class TermsAndConditionsActivity extends NCEBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    static final String logTag = TermsAndConditionsActivity.class.getSimpleName();

    private HalfPriceService halfPriceService = null;
    /**
     * Holds the result of bindService. onDestroy unbinds only while this is true.
     */
    private boolean serviceBound = false;

    TextView titleView;
    WebView webView;
    private CheckBox termsCheckBox;
    private Button continueButton;
    private Button submitButton;
    private LinearLayout checkBoxContainer, submitContainer;

    /**
     * Covers loading of the terms page. TermsWebViewClient shows and hides it, and creates a new
     * one after onStop has cleared it.
     */
    ProgressDialog pageProgressDialog;

    //Half Price SignUp
    private static CountDownTimer       countDownTimer;
    /**
     * Static so SignUpTimeoutTimer and SignUpResultHandler can read it without an activity
     * reference. True means the wait has ended and any later sign-up reply is ignored.
     */
    static         boolean              timeoutExpired = false;
    /**
     * Blocking dialog for the sign-up wait. It is created on submit, re-shown by
     * SignUpTimeoutTimer.onTick, and closed by cancelSignUpWait or onFinish.
     */
    ProgressDialog signUpProgressDialog;

    /**
     * A callback to be invoked when a service is connected to the activity
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        @SuppressLint("InlinedApi")
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast relies on the binder being HalfPriceService's own binder class; any other
            // binder throws ClassCastException here.
            halfPriceService = ((HalfPriceService.HalfPriceServiceBinder) binder).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            halfPriceService = null;
        }
    };

    /**
     * Stops the timeout and its dialog together. Cancelling the timer means onFinish cannot show
     * its dialog after the screen has been left or an outcome is known.
     */
    private void cancelSignUpWait (){
        //Cancel the timer if active.
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = null;

        //kill timeout dialog, if it is active
        if (signUpProgressDialog != null)
            signUpProgressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must be called before setContentView, so it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ThemeUtils.applyTheme(this);
        super.onCreate(savedInstanceState);

        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); //show the status bar in pre-jb devices
        else
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        setContentView(R.layout.activity_terms_conditions);

        titleView = (TextView) findViewById(R.id.act_terms_conditions_title);
        webView = (WebView) findViewById(R.id.act_terms_conditions_agreement);
        termsCheckBox = (CheckBox) findViewById(R.id.sign_up_terms_checkbox);
        continueButton = (Button) findViewById(R.id.sign_up_continue_button);
        submitButton = (Button) findViewById(R.id.sign_up_submit_button);
        checkBoxContainer = (LinearLayout) findViewById(R.id.check_box_container);
        submitContainer = (LinearLayout) findViewById(R.id.sign_up_submit_button_decis);

        Typeface medium = FontUtils.getMediumTypeface();
        Typeface regular = FontUtils.getRegularTypeface();

        titleView.setTypeface(medium);
        termsCheckBox.setTypeface(regular);

        webView.setBackgroundColor(0);
        webView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes move events so dragging cannot scroll the terms page; taps and other
                // touches still reach the WebView.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });

        //Disable the submit button by default. It will be re-enabled  by onCheckChanged if the terms and
        //conditions are set to true from the agreed Checkbox.
        submitButton.setEnabled(false);

        termsCheckBox.setOnCheckedChangeListener(this);
        continueButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);

        pageProgressDialog = new ProgressDialog(this);

        // Tapping the row around the checkbox or the submit button is routed to onClick like
        // tapping the control itself.
        checkBoxContainer.setOnClickListener(this);
        submitContainer.setOnClickListener(this);

        webView.clearCache(true);
        webView.clearHistory();
        // After the clear, LOAD_CACHE_ELSE_NETWORK uses a cached copy when one exists and
        // otherwise fetches the page.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        Common.getInstance().setCurrentScreen("Terms");
        webView.setWebViewClient(new OpenWebViewClient(this));

        //---------Start HalfPrice Service---------
        halfPriceService = SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;

        // The service is started and bound here only when SipManager has none. serviceBound is
        // still false at this point in onCreate, so the bind below always runs in this branch.
        if (halfPriceService == null) {
            //Start the HalfPrice Service.
            Intent startHalfPriceService = new Intent(this, HalfPriceService.class);
            try {
                // From Android O on, startForegroundService is used only when the app setting
                // enables a foreground service; otherwise startService is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (NceAppSettings.Core.isForegroundServiceEnabled()) {
                        startForegroundService(startHalfPriceService);
                    } else {
                        startService(startHalfPriceService);
                    }
                } else {
                    startService(startHalfPriceService);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //Get HalfPriceService instance
            if (!serviceBound) {
                Intent halfPrice = new Intent(this, HalfPriceService.class);
                // BIND_AUTO_CREATE creates the service if it is not running. The service reference
                // itself arrives later in onServiceConnected.
                serviceBound = bindService(halfPrice, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        try {
            if (getIntent().getExtras() != null) {
                // A launch intent carrying SIGN_UP_SUCCESSFUL under "sip state" skips the terms
                // and goes straight to SignUpActivity. An extra of another type ends in the catch
                // below.
                SipManagerState state = (SipManagerState) getIntent().getExtras().get("sip state");

                if (SipManagerState.SIGN_UP_SUCCESSFUL.equals(state)) {
                    Intent intent = new Intent(this, SignUpActivity.class);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    cancelSignUpWait();
                    finish();
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        titleView.setText(StringUtils.getString(R.string.terms_and_conditions_lbl_title));
        termsCheckBox.setText(StringUtils.getString(R.string.sign_up_lbl_terms_check_box));

        // This address must match the one TermsWebViewClient keeps inside the WebView; any other
        // link opens outside it.
        webView.loadUrl("https://terms.example/terms-of-services/");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setBackgroundColor(0);

        webView.setWebChromeClient(new WebChromeClient() {
        });

        webView.setWebViewClient(new TermsWebViewClient(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        Common.getInstance().setActivityState(0);
        Common.getInstance().saveSettings();
        Common.getInstance().setCurrentScreen("Terms");
        // Leaving the screen ends any sign-up wait: the timer is cancelled and its dialog
        // dismissed. The wait does not resume when the user returns.
        cancelSignUpWait();

        if (pageProgressDialog != null)
            pageProgressDialog.dismiss();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (Common.getInstance().getAppState() != 3){
            Constants.refresh();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == continueButton) {
            //Start the next activity, the number/s selection.

            Common.getInstance().setSignUpStep(2);
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            cancelSignUpWait();
            finish();
        } else if (view == submitButton || view == submitContainer) {
            // The container row stays clickable while the button is disabled, so the checkbox is
            // checked again here before anything is sent.
            if (termsCheckBox.isChecked()) {
                //The terms and condition is checked. Initiate the Half-Price webservice for sign-up
                NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(VoopeeApplication.getAppContext());

                // Only a CONNECTED network starts sign-up. A null NetworkInfo or any other state
                // shows the same connection alert.
                if (networkInfo != null) {
                    switch (networkInfo.getState()) {
                        case CONNECTED:

                            // Shown before the request, so the user cannot act until a reply, a
                            // sip-state intent or the timeout arrives.
                            signUpProgressDialog = ProgressDialog.show(this, "", StringUtils.getString(R.string.act_sign_up_progress_msg), true);
                            signUpProgressDialog.setCancelable(false);

                            HalfPriceService.setSelectedNumber(Common.getInstance().getSelectedNumber());

                            // With HTTP sign-up enabled, SipManager is first moved to
                            // MSISDN_REGISTER_SIGN_UP and the request goes through the async task.
                            // Otherwise HalfPriceService registers with that state itself.
                            if (SettingsProvider.HTTP_SIGNUP_WS_ENABLED) {

                                SipManager.getInstance().setStatusChanged(SipManagerState.MSISDN_REGISTER_SIGN_UP);

                                //Execute the Async signup and pass the selected number, key, username then get the result on call back.
                                String key =  HalfPriceService.localProfile.getSipPassword();
                                String userName = HalfPriceService.localProfile.getNumberSelected();
                                // The task gets key, user name and MSISDN in that order, which
                                // doInBackground reads as values[0] to values[2].
                                // THREAD_POOL_EXECUTOR runs it in parallel rather than on the
                                // serial default executor.
                                String msisdn = Common.getInstance().getMsisdn();

                                //Initiate Asynctask for signup
                                new HttpPostSignUpAsyncTask(new SignUpResultHandler(this))
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key, userName, msisdn);
                            }
                            else {
                                HalfPriceService.initialRegister (SipManagerState.MSISDN_REGISTER_SIGN_UP);
                            }
                            //Cancel the timer if active.
                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            //Create a new delay. After the delay, show an option for the user if it wants to
                            // delay or wait.
                            (countDownTimer = new SignUpTimeoutTimer(this, SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT)).start();

                            break;
                        default:
                            SnackBarManager.showMessage(titleView, R.string.dialog_connection_alert_generic);
                            break;
                    }

                } else {
                    SnackBarManager.showMessage(titleView, R.string.dialog_connection_alert_generic);
                }

            }
        } else if (view == checkBoxContainer) {
            // Flipping the checkbox fires onCheckedChanged, so the submit button's state follows
            // too.
            if (termsCheckBox.isChecked()) {
                termsCheckBox.setChecked(false);
            } else {
                termsCheckBox.setChecked(true);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back navigation is disabled on this screen.
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // compoundButton.isChecked() matches isChecked here. The white or grey text mirrors
        // whether Submit is enabled.
        if (compoundButton.isChecked()) {
            //Enable the Submit button if the "Agree" checkBox is checked.
            submitButton.setEnabled(true);
            submitButton.setTextColor(Color.WHITE);

        } else {
            //Disable the Submit button if the "Agree" checkBox is unchecked.
            submitButton.setEnabled(false);
            submitButton.setTextColor(Color.GRAY);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Nulled so TermsWebViewClient.onPageStarted builds a new dialog if the page loads again
        // after a restart.
        if (pageProgressDialog != null) {
            pageProgressDialog.dismiss();
            pageProgressDialog = null;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only a binding made in onCreate. When SipManager supplied the service,
        // serviceBound stays false and nothing is unbound.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            halfPriceService = null;
        }

        //Reset Timeout expired to false
        timeoutExpired = false;

        if (pageProgressDialog != null) {
            pageProgressDialog.dismiss();
            pageProgressDialog = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // A missing extras bundle or a null state throws here. The empty catch swallows it and
            // the screen stays as it is.
            SipManagerState state = (SipManagerState) intent.getExtras().get("sip state");
            new StringBuilder("SignUpDebug --> state: ").append(state);
            switch (state) {
                case SIGN_UP_SUCCESSFUL:
                    // Step 5 is recorded before SignUpActivity starts. The launch-intent path in
                    // onCreate starts that activity without changing the step.
                    Common.getInstance().setSignUpStep(5);
                    Intent signUpIntent = new Intent(this, SignUpActivity.class);
                    signUpIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    signUpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(signUpIntent);
                    cancelSignUpWait();
                    finish();
                    break;
                default:
                    // Any other state ends the wait and shows an error text, leaving the user here
                    // to submit again.
                    cancelSignUpWait();
                    SnackBarManager.showText(titleView, StringUtils.getString(2131624749));
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sends every link the page tries to follow to an external viewer and loads none in the
     * WebView.
     */
    static class OpenWebViewClient extends WebViewClient {

        private final TermsAndConditionsActivity activity;

        public OpenWebViewClient(TermsAndConditionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
            return true;
        }
    }

    /**
     * Receives the sign-up reply on the UI thread; SignUpResultHandler implements it.
     */
    public interface SignUpInterface {
        public void onResult (JSONObject result);
    }

    /**
     * Posts the sign-up request off the UI thread and hands the reply to the listener in
     * onPostExecute, which runs on the UI thread.
     */
    class HttpPostSignUpAsyncTask extends AsyncTask<String, Void, JSONObject> {
        SignUpInterface listener;

        public HttpPostSignUpAsyncTask (SignUpInterface listener){
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground(String... values) {
            JSONObject jsonObject = null;
            jsonObject = buildSignUpRequest(values[0], values[1], values[2]);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            if (listener != null)
                listener.onResult(result);
        }

        /**
         * Builds {"x-function":"SignUp","FICS":{KEY, USERNAME, MSISDN, TOKEN, COOKIE, USER_AGENT}}
         * and posts it. If the post throws, the empty object created first is returned.
         */
        private JSONObject buildSignUpRequest(String key, String username, String msisdn) {
            JSONObject jsonResult = new JSONObject();

            try {
                JSONObject jRequest = new JSONObject();

                try {
                    // A JSONException while filling the request is only printed; the request as
                    // built so far is still posted.
                    jRequest.put("x-function", "SignUp");

                    JSONObject jsonPayload = new JSONObject();

                    jsonPayload.put("KEY", key);
                    jsonPayload.put("USERNAME", username);
                    jsonPayload.put("MSISDN", msisdn);
                    // getToken may return null before a token is issued, and org.json's put with a
                    // null value removes the key instead.
                    jsonPayload.put("TOKEN", FirebaseInstanceId.getInstance().getToken());
                    jsonPayload.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                    // For example, SDK 28 with manufacturer "maker" and model "m1" gives
                    // callerName + "_Android_28_maker-m1".
                    jsonPayload.put("USER_AGENT", HalfPriceService.callerName + "_Android_" + Build.VERSION.SDK_INT + "_" + Build.MANUFACTURER + "-" + Build.MODEL);

                    jRequest.put("FICS", jsonPayload);

                    jRequest.toString(2);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonResult = HttpClient.postJson(jRequest);
            } catch (Exception e) {
                //Do nothing.
            }
            return jsonResult;
        }
    }
}
