/*
 * Runs the signup step where the user must tick an agreement box before Continue asks the server
 * for phone numbers. requestPhoneNumbers first checks that the active network is connected and
 * shows a progress dialog. If the HTTP signup service is enabled, it posts a GetNumbers request on
 * a background AsyncTask through HttpClient; otherwise it starts registration through
 * HalfPriceService. A static CountDownTimer running for the request timeout keeps the dialog on
 * screen. When it finishes, it sets the static timeoutExpired flag so a late reply is ignored, and
 * shows a failure dialog. A good reply stores BODY1 in Common and sets SIGN_UP_GET_NUMBERS_DONE on
 * SipManager. onNewIntent reads a "sip state" extra and either moves on to SignUpActivity or shows
 * a no-numbers dialog.
 */
package ph.privivex.nce.signup;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import org.json.JSONException;
import org.json.JSONObject;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import android.os.CountDownTimer;
import ph.privivex.nce.background.HalfPriceService;
import android.os.AsyncTask;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class PhoneBookAccessActivity extends NCEBaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    static final String logTag = PhoneBookAccessActivity.class.getSimpleName();
    /**
     * Static, so it is shared by every instance. Each timer tick clears it, onFinish sets it, and
     * onDestroy resets it. The reply callback does nothing while it is true.
     */
    static boolean timeoutExpired = false;
    private CheckBox agreeCheckBox;
    private Button privacyButton, continueButton;
    private LinearLayout agreeRow, continueRow, privacyRow;
    private ProgressDialog progressDialog;
    private HalfPriceService halfPriceService = null;
    private int statusCode = 0;

    /**
     * Tells onDestroy whether unbindService must be called. It is set only from the connection
     * callbacks.
     */
    private boolean serviceBound = false;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @SuppressLint("InlinedApi")
        @Override
        public void onServiceConnected( ComponentName className, IBinder service ) {
            // Bound to HalfPriceService, take the service instance from the binder
            HalfPriceService.HalfPriceServiceBinder halfPriceServiceBinder = (HalfPriceService.HalfPriceServiceBinder) service;
            // Keeps the instance obtained from the binder until the service disconnects or this
            // activity unbinds.
            halfPriceService = halfPriceServiceBinder.getService();
            serviceBound = true;
            logTag.toString();
        }

        @Override
        public void onServiceDisconnected( ComponentName arg0 ) {
            logTag.toString();
            serviceBound = false;
            halfPriceService = null;
        }
    };

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // The window feature must be requested before any content view is set, which is why it
        // comes first here.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        ThemeUtils.applyTheme( this );
        super.onCreate( savedInstanceState );

        // Both branches clear fullscreen. On Jelly Bean and later, the system UI flags are also
        // reset to visible.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        } else {
            getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility( uiOptions );
        }

        setContentView(R.layout.signup_phone_book_access_layout);

        agreeCheckBox = (CheckBox)findViewById(R.id.cb_PPolicyAccept);
        privacyButton = (Button)findViewById(R.id.btn_privacyPolicy);
        continueButton = (Button)findViewById(R.id.btn_continue);
        agreeRow = (LinearLayout)findViewById(R.id.ll_ppAgree);
        continueRow = (LinearLayout)findViewById(R.id.ll_btnContinue);
        privacyRow = (LinearLayout)findViewById(R.id.ll_ppButton);

        // The rows have listeners as well as the controls, so tapping anywhere on a row acts like
        // tapping its button or checkbox.
        agreeCheckBox.setOnCheckedChangeListener( this );
        privacyButton.setOnClickListener( this );
        continueRow.setOnClickListener( this );
        continueButton.setOnClickListener( this );
        agreeRow.setOnClickListener( this );
        privacyRow.setOnClickListener( this );

        Common.getInstance().setCurrentScreen("Phonebook");
        // The service is started and bound only when SipManager holds none, and a null SipManager
        // counts as none.
        halfPriceService = SipManager.getInstance() != null ? SipManager.getInstance().getHalfPriceService() : null;
        if ( halfPriceService == null ) {
            Intent halfPriceIntent = new Intent( this, HalfPriceService.class );
            try {
                // On O and later, the service starts in the foreground only when the app setting
                // allows it; otherwise a plain startService is used. A failure to start is
                // printed, and binding is still attempted.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                    if ( NceAppSettings.Core.isForegroundServiceEnabled() ) {
                        startForegroundService( halfPriceIntent );
                    }
                    else {
                        startService( halfPriceIntent );
                    }
                }
                else {
                    startService( halfPriceIntent );
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }

            // Binding is skipped when a connection is already recorded. BIND_AUTO_CREATE creates
            // the service if it is still not running.
            if ( !serviceBound ) {
                bindService( new Intent( this, HalfPriceService.class ), serviceConnection, Context.BIND_AUTO_CREATE );
            }
        }
    }

    /**  HTTP  **/
    public final void requestPhoneNumbers() {
        // Only the CONNECTED state goes ahead. Any other state, and having no active network at
        // all, both show the same network-unavailable dialog.
        NetworkInfo netInfo = NetworkUtils.getActiveNetworkInfo( VoopeeApplication.getAppContext() );
        if ( netInfo != null ) {
            switch ( netInfo.getState() ) {
            case CONNECTED:
                // The dialog is created once and kept in the field. Later calls reuse it even
                // after dismissProgress has hidden it.
                if ( progressDialog == null ) {
                    progressDialog = ProgressDialog.show( this, "", StringUtils.getString(R.string.LBL_SIGNUP_INITIALIZING), true, false);
                }

                progressDialog.setCancelable( false );

                String userName = Common.getInstance().getUserName();
                // The user name is stored as both the MSISDN and the profile user name before
                // either registration path runs.
                HalfPriceService.setMsisdn( userName );
                HalfPriceService.setProfileUserName( userName );

                if ( SettingsProvider.HTTP_SIGNUP_WS_ENABLED ) {
                    SipManager.getInstance().setStatusChanged( SipManagerState.MSISDN_REGISTER );
                    // The password and user name are passed to the task in that order, matching
                    // params[0] and params[1] in doInBackground.
                    final String password =  HalfPriceService.localProfile.getSipPassword();
                    new HttpPostGetNumbersAsyncTask( new GetNumbersInterface() {

                        @Override
                        public void onNumbersResult( JSONObject jo ) {

                            if ( !timeoutExpired ) {
                                try {
                                    // Null means postJson failed or got no entity. The user sees
                                    // the same dialog as on a timeout.
                                    if ( jo == null ) {
                                        dismissProgress();
                                        GenericMaterialDialog dialogWarn = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 8 );
                                        dialogWarn.positiveText = VoopeeApplication.getAppContext().getString( R.string.lbl_regVerCancel );
                                        dialogWarn.setNegativeText( R.string.lbl_continue ).setMessage( VoopeeApplication.getAppContext().getString( R.string.failedServerRequest ) ).show();
                                        return;
                                    }
                                    // A reply counts as good only when it has "x-function" and
                                    // FICS holds BODY1. If FICS is missing, getJSONObject throws,
                                    // the catch below only prints it, and the timer later shows
                                    // the failure dialog.
                                    if ( jo != null && jo.has( "x-function" ) ) {
                                        new StringBuilder("result: ").append( jo.toString( 2 ) );
                                        if ( jo.get("x-function") != null ) {
                                            new StringBuilder("x-function: ").append( jo.get("x-function").toString() );
                                        }
                                        if( jo.getJSONObject( "FICS" ) != null ) {
                                            if ( jo.getJSONObject( "FICS" ).has( "BODY1" ) && jo.getJSONObject( "FICS" ).get( "BODY1" ) != null ) {
                                                new StringBuilder("BODY1: ").append( jo.getJSONObject( "FICS" ).get( "BODY1" ).toString() );
                                                String response = jo.getJSONObject( "FICS" ).get( "BODY1" ).toString();
                                                // The raw BODY1 text is kept for the next screen.
                                                // The progress dialog stays up; dismissProgress runs
                                                // from onNewIntent or when the timer ends.
                                                Common.getInstance().setNumbersResponse( response );
                                                SipManager.getInstance().setStatusChanged( SipManagerState.SIGN_UP_GET_NUMBERS_DONE );
                                            }
                                            else {
                                                dismissProgress();
                                                GenericMaterialDialog materialDialog = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 27 );
                                                materialDialog.positiveText = VoopeeApplication.getAppContext().getString( R.string.lbl_regVerCancel );
                                                materialDialog.negativeText = "";
                                                // title is assigned through the class, so the value
                                                // is shared and shows on whichever dialog reads it
                                                // next.
                                                GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString( R.string.pro_rec_unavailable );
                                                materialDialog.setMessage( VoopeeApplication.getAppContext().getString( R.string.rec_no_numbers ) ).show();
                                            }
                                        }
                                    }
                                    else {
                                        dismissProgress();
                                        GenericMaterialDialog materialDialog = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 27 );
                                        materialDialog.positiveText = VoopeeApplication.getAppContext().getString( R.string.lbl_regVerCancel );
                                        materialDialog.negativeText = "";
                                        GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString( R.string.pro_rec_unavailable );
                                        materialDialog.setMessage( VoopeeApplication.getAppContext().getString( R.string.rec_no_numbers ) ).show();
                                    }

                                } catch ( JSONException e ) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, password, userName );
                }
                else {
                    // With the HTTP service disabled, registration goes straight through
                    // HalfPriceService using the same MSISDN_REGISTER state.
                    HalfPriceService.initialRegister( SipManagerState.MSISDN_REGISTER );
                }

                // The timer is static, so an earlier timer, even one from another instance, is
                // cancelled first and repeated taps don't stack timers.
                if (timer != null)
                    timer.cancel();

                (timer = new CountDownTimer( SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT, 1000 ) { //timeout of the numbers request

                    @Override
                    public void onTick( long remainingTime ) {
                        new StringBuilder( "onTick   --->  " ).append( remainingTime / 1000 );
                        // Clearing the flag on every tick means a previous run's expiry can't
                        // suppress this request's reply.
                        timeoutExpired = false;
                        boolean progressDialogNotNull = progressDialog != null;
                        boolean progressDialogIsShowing = progressDialog != null && progressDialog.isShowing();

                        // The dialog is shown again when the field is null, or when it exists, is
                        // not showing and the activity is not finishing.
                        if ( !progressDialogNotNull || progressDialogNotNull && !progressDialogIsShowing && !PhoneBookAccessActivity.this.isFinishing() ) {
                            progressDialog = ProgressDialog.show( PhoneBookAccessActivity.this, "", VoopeeApplication.getAppContext().getString( R.string.LBL_SIGNUP_INITIALIZING ), true, false );
                            progressDialog.setCancelable( false );
                        }
                   }

                    @Override
                    public void onFinish() { //called once when the timer ends
                        // The flag is set before the dialogs so any reply that arrives afterwards
                        // is dropped.
                        timeoutExpired = true;
                        new StringBuilder( "Showing options... " ).append( SettingsProvider.HTTP_SIGNUP_WS_TIMEOUT / 1000 ).append( " second timer has expired." );
                        if ( progressDialog != null ) {
                           progressDialog.dismiss();
                        }

                        GenericMaterialDialog dialogWarn = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 8 );
                        dialogWarn.positiveText = VoopeeApplication.getAppContext().getString( R.string.lbl_regVerCancel );
                        dialogWarn.setNegativeText( R.string.lbl_continue ).setMessage( VoopeeApplication.getAppContext().getString( R.string.failedServerRequest ) ).show();
                    }
              }).start();
            break;

            // States such as CONNECTING or DISCONNECTED fall here and show the same network
            // message as having no network.
            default:
                GenericMaterialDialog dialogError = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 11 );
                GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString( R.string.unavailableNetwork );
                dialogError.positiveText = VoopeeApplication.getAppContext().getString( R.string.LBL_Batal ).toUpperCase();
                dialogError.negativeText = "";
                dialogError.setIcon( R.drawable.ic_something_not_working ).setMessage( VoopeeApplication.getAppContext().getString( R.string.networkConnectionMsg ) ).show();
                break;
            }
        }

        else {
            GenericMaterialDialog dialogError = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 11 );
            GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString( R.string.unavailableNetwork );
            dialogError.positiveText = VoopeeApplication.getAppContext().getString( R.string.LBL_Batal ).toUpperCase();
            dialogError.negativeText = "";
            dialogError.setIcon( R.drawable.ic_something_not_working ).setMessage( VoopeeApplication.getAppContext().getString( R.string.networkConnectionMsg ) ).show();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Common.getInstance().setCurrentScreen( "Phonebook" );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // statusCode is refreshed from Common each time the screen comes back to the front.
        statusCode = Common.getInstance().getStatusCode();
        if ( statusCode != 1 ) {
            Constants.isDisabled();

        }
    }

    @Override
    public void onClick( View v ) {
        // Selects the privacy page through Common before opening the generic page, then closes
        // this screen.
        if (v == privacyButton || v == privacyRow) {
            Intent i = new Intent( PhoneBookAccessActivity.this, SignUpGenericActivity.class );
            Common.getInstance().setGenericPage( "Privacy Policy" );
            startActivity(i);
            finish();
        }

        else if (v == continueButton || v == continueRow) {
            CheckBox check = agreeCheckBox;
            // Checked here too because the row has its own listener and stays tappable while the
            // button is disabled.
            if ( check.isChecked() ) {

                    requestPhoneNumbers();
            }
        }

        else if (v == agreeRow) {
            CheckBox check = agreeCheckBox;
            // Flipping the box fires onCheckedChanged, which keeps the Continue button in step.
            if ( check.isChecked() ) {
                check.setChecked( false );
            } else {
                check.setChecked( true );
            }

        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // onBackPressed is overridden to do nothing, so the back key is handed on to super without
        // first leaving the screen.
        switch (keyCode) {
            //hardware back button
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public void onBackPressed() {
        return;
    }

    @Override
    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
        // Continue is enabled and shown white only while the box is ticked; unticking disables it
        // and turns it gray.
        if ( buttonView.isChecked() ) {
            continueButton.setEnabled(true);
            continueButton.setTextColor( Color.WHITE );
        }
        else {
            continueButton.setEnabled(false);
            continueButton.setTextColor( Color.GRAY );
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag and timer are static, so they are reset here to keep a stale state from
        // reaching the next instance.
        timeoutExpired = false;

        if ( timer != null ) {
            timer.cancel();
            timer = null;
        }

        // Unbinding happens only when this instance recorded a binding, because unbinding a
        // connection that was never bound throws.
        if ( serviceBound ) {
            unbindService( serviceConnection );
            serviceBound = false;
            halfPriceService = null;
        }

        if ( progressDialog != null ) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Static, so it outlives the activity. onDestroy and dismissProgress cancel it and set it to
     * null.
     */
    private static CountDownTimer timer;

    @Override
    protected void onNewIntent( Intent intent ) {
        try {
            // Missing extras or a missing state throw, and the empty catch below ignores them
            // silently.
            SipManagerState state = (SipManagerState)intent.getExtras().get( "sip state" );
            switch( state ) {
            // The next screen is started and this one finished before signup step 2 is recorded in
            // Common.
            case SIGN_UP_GET_NUMBERS_DONE:
                dismissProgress();
                Intent signUpIntent = new Intent( this, SignUpActivity.class );
                startActivity( signUpIntent );
                finish();

                Common.getInstance().setSignUpStep( 2 );
                return;
            // Every state other than SIGN_UP_GET_NUMBERS_DONE is reported as no numbers being
            // available.
            default:
                dismissProgress();
                GenericMaterialDialog materialDialog = new GenericMaterialDialog( PhoneBookAccessActivity.this ).setDialogType( 27 );
                materialDialog.positiveText = VoopeeApplication.getAppContext().getString( R.string.lbl_regVerCancel );
                materialDialog.negativeText = "";
                GenericMaterialDialog.title = VoopeeApplication.getAppContext().getString( R.string.pro_rec_unavailable );
                materialDialog.setMessage( VoopeeApplication.getAppContext().getString( R.string.rec_no_numbers ) ).show();
                return;
            }
        } catch ( Exception e ) { }
    }

    /**
     * Cancelling the timer stops onFinish from showing the failure dialog later. The dialog is
     * hidden, but the field keeps the object for reuse.
     */
    final void dismissProgress() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if ( progressDialog != null ) {
            progressDialog.dismiss();
        }
    }

    /**
     * Receives the reply on the UI thread, or null when the request failed.
     */
    public interface GetNumbersInterface {
        void onNumbersResult( JSONObject result );
    }

    class HttpPostGetNumbersAsyncTask extends AsyncTask< String, String, JSONObject > {

        GetNumbersInterface listener;

        public HttpPostGetNumbersAsyncTask( GetNumbersInterface listener ) {
            this.listener = listener;
        }

        @Override
        protected JSONObject doInBackground( String... params ) {
            return fetchNumbers( params[0], params[1] );
        }

        @Override
        protected void onPostExecute( JSONObject result ) {
            super.onPostExecute( result );

            // With no listener, the result is simply discarded.
            if ( listener != null ) {
                listener.onNumbersResult( result );
            }
        }

        /**
         * Builds {"x-function":"GetNumbers","FICS":{"COOKIE":…,"CODE":…}}, where CODE joins the
         * password and the user name with a semicolon, so "p" and "u" give "p;u". It returns
         * postJson's result, or null if posting throws. A JSONException while building is printed,
         * and the partly built body is still posted.
         */
        private JSONObject fetchNumbers( String password, String userName ) {
            JSONObject jo = new JSONObject();
            try {
                JSONObject objBody = new JSONObject();
                try {
                    objBody.put("x-function", "GetNumbers");
                    JSONObject objBodyChild = new JSONObject();
                    objBodyChild.put("COOKIE", SettingsProvider.COOKIE_VALUE);
                    objBodyChild.put("CODE", password + ";" + userName);
                    objBody.put("FICS", objBodyChild);
                    objBody.toString( 2 );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                }
                return HttpClient.postJson( objBody );

            } catch ( Exception e ) { jo = null; }
            return jo;
        }

    }
}
