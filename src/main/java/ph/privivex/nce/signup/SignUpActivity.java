/*
 * Runs the sign-up flow as a full-screen activity whose visible pager page is chosen from the
 * screen code held by Common (0, 2, 4, 8, 11 and 12 for sign-up pages, 9 for handing off to the
 * main dialer). On create it registers with EventBus, builds the error and change-SIM dialogs,
 * starts and binds HalfPriceService, routes the launch intent, registers a service-state receiver,
 * and then calls refreshSetup. refreshSetup runs checkSimState when the phone, contacts and
 * storage permissions are held; away from the welcome screen it requests them instead.
 * checkSimState compares the SIM's IMSI, ICCID or number with the values saved in Common and
 * records a SIM-change status, then shows a dialog, stays on sign-up or hands off to
 * HalfPriceAndroidClientActivity. The screen-code-to-page mapping is repeated in onResume,
 * updateSipState, handleIntent and the service connection, so a new screen needs an entry in each.
 */
package ph.privivex.nce.signup;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.nce.GenericDialog;
import ph.privivex.nce.GenericMaterialDialog;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.customviews.NonSwipeableViewPager;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.observers.ContactsContentObserver;
import ph.privivex.nce.events.WelcomePermissionEvent;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.signup.permission_dialog.PermissionDialogAdapter;
import ph.privivex.nce.signup.permission_dialog.PermissionItem;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.NCEFileUtility;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * Screens for New Sign Up Process is handled here.
 * Fragments that will be displayed will vary depending on the {@link ph.privivex.nce.utils.Common#getVoopeeScreen()} value.
 */
public class SignUpActivity extends NCEBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Set to true by checkSimState and never set back to false in this class; being static, it
     * outlives a single activity instance for as long as the process lives.
     */
    public static boolean permissionGranted = false;

    /**
     * These fragment fields are filled both by SectionsPagerAdapter.getItem and by showFragment
     * from each fragment's getInstance(). The trailing numbers are Common screen codes, not pager
     * positions: number selection is screen 2 but pager page 3.
     */
    public WelcomeScreenFragment welcomeFragment;           //0
    public NumberSelectionFragment numberSelectionFragment; //2
    public MandatoryDataFragment mandatoryDataFragment;     //4
    public CongratulationsFragment congratulationsFragment; //8
    // the contacts sync that the type 14 GenericDialog starts
    public final ContactManager syncFragment = ContactManager.getInstance();

    /**
     * Assigned in serviceConnection.onServiceConnected and cleared on disconnect and in onDestroy,
     * so it stays null until binding completes and every caller has to check it.
     */
    public HalfPriceService halfPriceService = null;

    /**
     * Like the public fragment fields, these are filled by the pager adapter and showFragment.
     * onClick, onResume and the service connection use them for screens 11 and 12.
     */
    private EnterNumberFragment enterNumberFragment;        //11
    private EnterAccessCodeFragment enterAccessCodeFragment;//12

    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private NonSwipeableViewPager viewPager;
    private SectionsPagerAdapter pagerAdapter;

    private View bottomBar;
    private Button learnMoreButton;
    private Button nextButton;

    /**
     * Created lazily on the first showPermissionDialog call and reused on every later call.
     */
    private AlertDialog permissionDialog;
    /**
     * Both dialogs are built once in onCreate. checkSimState shows errorDialog for SIM-change
     * status 4, and changeSimDialog for status 3 when no other dialog is visible.
     */
    private AlertDialog errorDialog;
    private AlertDialog changeSimDialog;

    FirebaseAnalytics analytics;

    // Reference for Service Bind
    private boolean serviceBound = false;
    // Activity's reference to the activity as Singleton
    private static SignUpActivity instance;

    /**
     * The default EventBus instance, registered in onCreate and unregistered at the end of
     * onDestroy. It delivers String events to onEvent.
     */
    private EventBus eventBus;
    // Listener waiting for the SIM to become ready
    private static SimStateListener simStateListener;
    // BroadcastReceiver for phone state change
    private PhoneStateReceiver phoneStateReceiver;

    /**
     * Get instance of this object to pass to other class
     * @return Sign up instance
     */
    public static SignUpActivity getInstance(){
        // Returns the activity stored by onCreate. Nothing in this class clears it, so it refers
        // to whichever instance was created most recently.
        return instance;
    }

    /**
     * Reads the SIM's number, IMSI and ICCID and writes all three into Common, even when a getter
     * returned null. Nothing is written unless the SIM is ready and the permission check passes.
     * That check uses the static instance as its context.
     */
    public static void saveSimInfo(){
        final Context ctx = VoopeeApplication.getAppContext();
        TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY && PermissionUtils.hasPermissions(instance, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
            String phoneNumber = telManager.getLine1Number();
            String imsi = telManager.getSubscriberId();
            String iccId = telManager.getSimSerialNumber();

            // On API 22 and later, slot 0's active subscription supplies the number and ICCID when
            // present. If slot 0 has no active subscription, the TelephonyManager values read
            // above are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager sManager = SubscriptionManager.from(ctx);
                SubscriptionInfo subInfo = sManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                if (subInfo != null) {
                    phoneNumber = subInfo.getNumber();
                    int subId = subInfo.getSubscriptionId();
                    // getSubscriberId(int) is looked up and invoked by reflection with the
                    // subscription id. If the lookup, invocation or cast throws, imsi keeps the
                    // value from the plain getSubscriberId() call above.
                    try { // Use Reflection to get IMSI
                        Class<?> c = Class.forName("android.telephony.TelephonyManager");
                        Method m = c.getMethod("getSubscriberId", int.class);
                        Object r = m.invoke(telManager, subId);
                        imsi = (String) r;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    iccId = subInfo.getIccId();
                }
            }
            Common.getInstance().setMsisdn(phoneNumber);
            Common.getInstance().setImsi(imsi);
            Common.getInstance().setSimSerial(iccId);
        }
    }

    /**
     * Unbinding happens whenever the bind call succeeded. unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered, and the try keeps that from
     * skipping the EventBus unregistration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // serviceBound reflects the return of bindService, or a later connect or disconnect, so
        // unbinding only happens while a binding is recorded.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            halfPriceService = null;
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // simStateListener is static, so this stops whichever listener checkSimState registered.
        // Nulling the field lets the next checkSimState create a fresh one.
        if (simStateListener != null) {
            TelephonyManager telManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            telManager.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
            simStateListener = null;
        }
        // Unregistered last, after the receiver and listener. It pairs with the guarded
        // registration in onCreate.
        eventBus.unregister(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //requestFeature() must be called before adding content
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The title feature is requested before super.onCreate and setContentView, and fullscreen
        // is set on the window here. Both affect only how the sign-up screens are shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        eventBus = EventBus.getDefault();

        // EventBus throws when a subscriber is registered twice, so registration is guarded by
        // isRegistered.
        if (!eventBus.isRegistered(this)) { //To check if there is active subscription.
            eventBus.register(this); //subscribe to event bus
        }

        setContentView(R.layout.activity_sign_up);

        // Assign singleton
        instance = this;

        // Views and the pager adapter are bound before handleIntent and refreshSetup, which move
        // the pager and change the bottom-bar buttons.
        initViews();

        //initialize dialogs
        if (errorDialog == null) {
            // GenericMaterialDialog.title is assigned through the class rather than the dialog
            // object, so each title is set just before the dialog it belongs to is built. The
            // error dialog gets an empty negative text.
            GenericMaterialDialog dialog = new GenericMaterialDialog(instance).setDialogType(7);
            GenericMaterialDialog.title = StringUtils.getString(R.string.error_oops);
            dialog.positiveText = StringUtils.getString(R.string.general_ok).toUpperCase();
            dialog.negativeText = "";
            // The message is the localized prompt with a fixed reference tag appended. create()
            // returns the AlertDialog kept in errorDialog.
            errorDialog = dialog.setIcon(R.drawable.ic_mnk_info_black_24dp)
                    .setMessage(StringUtils.getString(R.string.ref_prompt) + " [Ref: 039]").create();
        }

        if (changeSimDialog == null) {
            GenericMaterialDialog dialog = new GenericMaterialDialog(instance).setDialogType(5);
            GenericMaterialDialog.title = StringUtils.getString(R.string.dialog_title_warning);
            dialog.positiveText = StringUtils.getString(R.string.prompt_convert_act).toUpperCase();
            dialog.negativeText = StringUtils.getString(R.string.dialog_button_cancel);
            changeSimDialog = dialog.setIcon(R.drawable.ic_mnk_info_black_24dp)
                    .setMessage(StringUtils.getString(R.string.change_sim_card_warning)).create();
        }

        // Start service (and bind)
        final Intent service = new Intent(SignUpActivity.this, HalfPriceService.class);
        try {
            // On API 26 and later the service is started in the foreground only when
            // NceAppSettings enables it; otherwise startService is used. Any exception from either
            // call is printed, and binding below still proceeds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (NceAppSettings.Core.isForegroundServiceEnabled()) {
                    startForegroundService(service);
                } else startService(service);
            } else startService(service);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!serviceBound) {
            // BIND_AUTO_CREATE creates the service even if the start above failed. serviceBound
            // records whether the bind call succeeded.
            serviceBound = bindService(new Intent(this, HalfPriceService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        }

        analytics = FirebaseAnalytics.getInstance(this);

        // Routes the launch intent to the page for the current screen code before permissions and
        // the SIM are checked. It also passes any "sip state" extra to that page's fragment.
        handleIntent(getIntent());

        phoneStateReceiver = new PhoneStateReceiver();
        // Listens for the platform service-state broadcast. onDestroy unregisters the receiver
        // inside a try.
        registerReceiver(phoneStateReceiver, new IntentFilter("android.intent.action.SERVICE_STATE"));

        // Runs last because checkSimState may show the dialogs built above, move the pager, or
        // finish this activity.
        refreshSetup();
    }

    /**
     * init ui component
     */
    private void initViews(){
        contentLayout = findViewById(R.id.layout_content);
        loadingLayout = findViewById(R.id.layout_loading);

        // The adapter is built on the support fragment manager. Swiping is disabled on the custom
        // pager, so pages change only through setCurrentItem calls made by showFragment.
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setPagingEnabled(false);
        // Starts on page 0, the welcome fragment. handleIntent and refreshSetup may move the pager
        // right after.
        viewPager.setCurrentItem(0);

        bottomBar = findViewById(R.id.layout_bottom_bar);
        learnMoreButton = findViewById(R.id.btn_learn_more);
        nextButton = findViewById(R.id.btn_next);

        // The activity handles both buttons. onClick tells them apart by comparing the clicked
        // view with the stored references.
        learnMoreButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Both buttons act on Common's screen code, not on the pager's current page, so the two
        // must be kept in step through showFragment.
        int currScreen = Common.getInstance().getVoopeeScreen();
        if (view == learnMoreButton) {
            switch (currScreen){
                case 0: // - welcome
                    // Learn More records a source string in Common, then opens
                    // SignUpGenericActivity. Screen 8 returns early, so Learn More does nothing
                    // there; screens 11 and 12 reuse the welcome source; any other code launches
                    // without setting a source.
                    Common.getInstance().setLearnMoreSource("Welcome Learn More");
                    break;
                case 2: // - Number Selection
                    Common.getInstance().setLearnMoreSource("Number Selection Learn More");
                    break;
                case 4: // - Info
                    Common.getInstance().setLearnMoreSource("Info Learn More");
                    break;
                case 8: // - _Congratulations
                    return;
                case 11: // - How to find your number (SMS)
                    Common.getInstance().setLearnMoreSource("Welcome Learn More");
                    break;
                case 12: // - How to find your Access code
                    Common.getInstance().setLearnMoreSource("Welcome Learn More");
                    break;
            }
            Intent signUpGeneric = new Intent(SignUpActivity.this, SignUpGenericActivity.class);
            startActivity(signUpGeneric);
        }

        else if (view == nextButton) {
            // Next hands the action to the fragment of the current screen. When that fragment
            // field is still null the click is silently ignored.
            switch (currScreen) {
                case 0: // - welcome
                    if (welcomeFragment != null) {
                        if (WelcomeScreenFragment.rootView != null) {
                            // The welcome fragment's views are rebuilt from its static rootView
                            // before the permission check, so its state is current whichever
                            // branch follows.
                            welcomeFragment.initViews(WelcomeScreenFragment.rootView);
                        }
                        // With all permissions held, the flow moves to screen 11 and pager page 1.
                        // Otherwise a request with code 111 is made; the same code is handled in
                        // onRequestPermissionsResult and in onActivityResult.
                        if (PermissionUtils.hasPermissions(VoopeeApplication.getAppContext(), PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)){
                            Common.getInstance().setVoopeeScreen(11);// - How to find your number (SMS)
                            instance.showFragment(1);
                        } else {
                            // - request permissions
                            PermissionUtils.requestMultiplePermissions(instance, Utils.getString(VoopeeApplication.getAppContext(), R.string.phone), 111, 111, PermissionUtils.VIEW_SIGN_UP_ACCOUNT, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
                        }
                    }
                    break;
                case 2: // - Number Selection
                    if (numberSelectionFragment != null) {
                        numberSelectionFragment.signUp();
                    }
                    break;
                case 4: // - Info
                    if (mandatoryDataFragment != null)
                        mandatoryDataFragment.validateMandatoryData();
                    break;
                case 8: // - _Congratulations
                    if (congratulationsFragment != null)
                        congratulationsFragment.done();
                    break;
                case 11: // - How to find your number (SMS)
                    if (enterNumberFragment != null)
                        enterNumberFragment.updateProfile();
                    break;
                case 12: // - How to find your Access code
                    if (enterAccessCodeFragment != null)
                        enterAccessCodeFragment.startAccessCodeRequest();
                    break;
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Maps pager positions to fragments: 0 welcome, 1 enter number, 2 access code, 3 number
     * selection, 4 mandatory data, 5 congratulations. Screen codes 0, 11, 12, 2, 4 and 8 land on
     * those pages. getItem also stores each fragment it returns in the activity's matching field.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Any position other than 1 to 5 falls to the default case, which is how position 0 yields
         * the welcome fragment.
         */
        @Override
        public Fragment getItem(int position) {
            OptimizedFragment fragment;
            switch (position) {
                case 1:
                    enterNumberFragment = EnterNumberFragment.getInstance();
                    fragment = enterNumberFragment;
                    break;
                case 2:
                    enterAccessCodeFragment = EnterAccessCodeFragment.getInstance();
                    fragment = enterAccessCodeFragment;
                    break;
                case 3:
                    numberSelectionFragment = NumberSelectionFragment.getInstance();
                    fragment = numberSelectionFragment;
                    break;
                case 4:
                    mandatoryDataFragment = MandatoryDataFragment.getInstance();
                    fragment = mandatoryDataFragment;
                    break;
                case 5:
                    congratulationsFragment = CongratulationsFragment.getInstance();
                    fragment = congratulationsFragment;
                    break;
                default:
                    welcomeFragment = WelcomeScreenFragment.getInstance();
                    fragment = welcomeFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Six pages, matching positions 0 to 5 used by showFragment.
            return 6;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing happens on resume while any permission is missing; the page already shown stays
        // as it is.
        if (PermissionUtils.hasPermissions(instance, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
            int currScreen = Common.getInstance().getVoopeeScreen();
            // The views are bound again if nextButton is missing, so the calls below can use the
            // buttons and the pager.
            if (nextButton == null) {
                initViews();
            }

            // Screen 2 resumes on page 3 with Next enabled. Screens 11 and 12 resume on pages 1
            // and 2 and leave Next as showFragment set it. Screen 4 defers Next to the
            // mandatory-data fragment, and screen 8 shows page 5 with the bar hidden and the text
            // OK.
            if (currScreen == 2){
                showContent();
                showFragment(3);
                nextButton.setText(StringUtils.getString(R.string.sign_up));
                enableNextButton();
            } else if (currScreen == 11){
                showContent();
                showFragment(1);
                nextButton.setText(StringUtils.getString(R.string.sign_up));
            } else if (currScreen == 12) {
                showContent();
                showFragment(2);
                nextButton.setText(StringUtils.getString(R.string.sign_up));
            } else if (currScreen == 4){
                showContent();
                showFragment(4);
                nextButton.setText(StringUtils.getString(R.string.sign_up));
                if (mandatoryDataFragment != null) {
                    mandatoryDataFragment.updateNextButton();
                }
            } else if (currScreen == 8){
                showContent();
                showFragment(5);
                enableNextButton();
                hideBottomBar();
                nextButton.setText(StringUtils.getString(R.string.ok));
            } else if (currScreen == 9){ //Main Dialer
                if (!this.isTaskRoot()) {
                    finish();
                } else {
                    showLoading();
                    Intent intent = new Intent(this, HalfPriceAndroidClientActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    this.startActivity(intent);
                    this.finish();
                }
            } else if ((viewPager != null) && (viewPager.getCurrentItem() != 2)){
                showFragment(0); // Should reset
                nextButton.setText(StringUtils.getString(R.string.sign_up));
                if (welcomeFragment != null) {
                    if (WelcomeScreenFragment.rootView != null) {
                        welcomeFragment.initViews(WelcomeScreenFragment.rootView);
                    }
                    // Exceptions from updateAcceptState are printed so that resuming continues.
                    try {
                        welcomeFragment.updateAcceptState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * May be called from any thread; the work is posted to the UI thread. There, showFragment's
     * own runOnUiThread runs at once, so the fragment field is refreshed from getInstance before
     * the state is passed to it.
     */
    public final void updateSipState(final SipManagerState sipState){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int currScreen = Common.getInstance().getVoopeeScreen();
                switch (currScreen){
                    case 0 : // - welcome
                        showFragment(0);
                        // A null state still switches the page but forwards nothing. Screen 11
                        // only switches the page, and screen 9 or any unlisted code does nothing.
                        if (welcomeFragment != null && sipState != null) {
                            welcomeFragment.handleSipState(sipState);
                        }
                        break;
                    case 2 : // - Number Selection
                        showFragment(3);
                        if (numberSelectionFragment != null && sipState != null) {
                            numberSelectionFragment.onSipStateChanged(sipState);
                        }
                        break;
                    case 4: // - Info
                        showFragment(4);
                        if (mandatoryDataFragment != null && sipState != null) {
                            mandatoryDataFragment.handleSipState(sipState);
                        }
                        break;
                    case 8: // - _Congratulations
                        showFragment(5);
                        if (congratulationsFragment != null && sipState != null) {
                            congratulationsFragment.handleState(sipState);
                        }
                        break;
                    case 11: // - How to find your number (SMS)
                        showFragment(1);
                        break;
                    case 12: // - How to find your Access code
                        showFragment(2);
                        if (enterAccessCodeFragment != null && sipState != null) {
                            enterAccessCodeFragment.handleSipState(sipState);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Uses the same screen-to-page mapping as updateSipState, but reads the state from the "sip
     * state" extra and casts it to SipManagerState. Without that extra, only the page changes; a
     * null intent does nothing.
     */
    private void handleIntent(Intent intent){
        if (intent != null) {
            int currScreen = Common.getInstance().getVoopeeScreen();
            switch (currScreen){
                case 0 : // - welcome
                    showFragment(0);
                    if (welcomeFragment != null && intent.getExtras() != null && intent.getExtras().get("sip state") != null) {
                        welcomeFragment.handleSipState((SipManagerState) intent.getExtras().get("sip state"));
                    }
                    break;
                case 2 : // - Number Selection
                    showFragment(3);
                    if (numberSelectionFragment != null && intent.getExtras() != null && intent.getExtras().get("sip state") != null) {
                        numberSelectionFragment.onSipStateChanged((SipManagerState) intent.getExtras().get("sip state"));
                    }
                    break;
                case 4: // - Info
                    showFragment(4);
                    if (mandatoryDataFragment != null && intent.getExtras() != null && intent.getExtras().get("sip state") != null) {
                        mandatoryDataFragment.handleSipState((SipManagerState) intent.getExtras().get("sip state"));
                    }
                    break;
                case 8: // - _Congratulations
                    showFragment(5);
                    if (congratulationsFragment != null && intent.getExtras() != null && intent.getExtras().get("sip state") != null) {
                        congratulationsFragment.handleState((SipManagerState) intent.getExtras().get("sip state"));
                    }
                    break;
                case 11: // - How to find your number (SMS)
                    showFragment(1);
                    break;
                case 12: // - How to find your Access code
                    showFragment(2);
                    if (enterAccessCodeFragment != null && intent.getExtras() != null && intent.getExtras().get("sip state") != null) {
                        enterAccessCodeFragment.handleSipState((SipManagerState) intent.getExtras().get("sip state"));
                    }
                    break;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() keeps returning the launch intent while the new
        // one is routed here.
        handleIntent(intent);
    }

    /**
     * The body is empty and super is not called, so Back never closes or leaves the sign-up
     * screens.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Service connection for binding
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to HalfPriceServiceBinder to reach the service. serviceBound is
            // set here too, alongside the return value of bindService.
            halfPriceService = ((HalfPriceService.HalfPriceServiceBinder) iBinder).getService();
            serviceBound = true;
            // Once the service is available, work that needs it starts for the current screen:
            // screen 2 loads numbers, screen 11 sets up its view, and screen 8 hides the bar and
            // starts waiting. Other codes do nothing.
            switch (Common.getInstance().getVoopeeScreen()) {
                case 2:
                    if (numberSelectionFragment != null) {
                        numberSelectionFragment.getNumbers();
                    }
                    break;
                case 11:
                    if (enterNumberFragment != null) {
                        enterNumberFragment.setupView();
                    }
                    break;
                case 8:
                    hideBottomBar();
                    if (congratulationsFragment != null) {
                        congratulationsFragment.startWaiting();
                    }
                    break;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the service reference on an unexpected disconnect so that callers see null
            // rather than a dead service.
            serviceBound = false;
            halfPriceService = null;
        }
    };

    /**
     * Both enableNextButton and disableNextButton make the bar and Learn More visible again.
     * Screens that need the bar hidden, such as screen 8, call hideBottomBar afterwards.
     */
    public final void enableNextButton(){
        learnMoreButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        nextButton.setEnabled(true);
        nextButton.setTextColor(getResources().getColor(R.color.ce_orange));
    }

    public final void disableNextButton(){
        learnMoreButton.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        nextButton.setTextColor(getResources().getColor(R.color.ce_orange_disabled));
    }

    /**
     * Hides only the bar and Learn More; Next's enabled state and text are left as they were.
     */
    public final void hideBottomBar(){
        learnMoreButton.setVisibility(View.GONE);
        bottomBar.setVisibility(View.GONE);
    }

    /**
     * page is a pager position (0 to 5), not a screen code. The runnable refreshes the matching
     * fragment field from getInstance, sets Next's text and state, then moves the pager. When
     * called on the UI thread, runOnUiThread runs the block at once.
     */
    public final void showFragment(final int page) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    switch (page) {
                        case 0:
                            welcomeFragment = WelcomeScreenFragment.getInstance();
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.sign_up));
                            }
                            break;
                        case 1:
                            enterNumberFragment = EnterNumberFragment.getInstance();
                            // The enter-number fragment sets up its view on every switch to page
                            // 1, not only on the first one.
                            enterNumberFragment.setupView();
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.sign_up));
                            }
                            break;
                        case 2:
                            enterAccessCodeFragment = EnterAccessCodeFragment.getInstance();
                            // The access-code fragment registers its SMS listener each time page 2
                            // is shown.
                            enterAccessCodeFragment.registerSmsListener();
                            // Next is disabled only when arriving at page 2 from another page.
                            // Re-showing page 2 keeps whatever state the access-code fragment
                            // already gave the button.
                            if (viewPager != null && viewPager.getCurrentItem() != 2) {
                                disableNextButton();
                            }
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.sign_up));
                            }
                            break;
                        case 3:
                            numberSelectionFragment = NumberSelectionFragment.getInstance();
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.sign_up));
                                enableNextButton();
                            }
                            break;
                        case 4:
                            mandatoryDataFragment = MandatoryDataFragment.getInstance();
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.sign_up));
                                enableNextButton();
                                // Next stays off until a name is typed, as on resume.
                                mandatoryDataFragment.updateNextButton();
                            }
                            break;
                        case 5:
                            congratulationsFragment = CongratulationsFragment.getInstance();
                            // Page 5 enables Next, then hides the bar, because enableNextButton
                            // would otherwise leave the bar visible.
                            if (nextButton != null) {
                                nextButton.setText(StringUtils.getString(R.string.ok));
                                enableNextButton();
                                hideBottomBar();
                            }
                            break;
                    }

                    // The pager moves after the fragment fields and buttons are updated. A null
                    // pager skips the move but keeps those updates.
                    if (viewPager != null) {
                        viewPager.setCurrentItem(page);
                    }
                }
            });
        } catch (IllegalStateException e){
            // An IllegalStateException from runOnUiThread is printed, and the page is not changed.
            e.printStackTrace();
        }
    }

    private void showLoading(){
        // showLoading and showContent swap the visibility of the content and loading layouts;
        // exactly one of the two is visible after either call.
        contentLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    public final void showContent(){
        contentLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // grantedPermission ends true only when every entry is granted: the loop stops at the
        // first denial, and an empty array leaves it false. For example, {GRANTED, GRANTED} gives
        // true, while {GRANTED, DENIED} gives false.
        boolean grantedPermission = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                grantedPermission = true;
            } else {
                grantedPermission = false;
                break;
            }
        }
        // Each known request code is handed to PermissionUtils together with the matching
        // permission and its explanation text; unmatched codes are ignored.
        switch (requestCode) {
            case 888: {
                // Code 888 is handled only on API 16 and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    PermissionUtils.handlePermissionResult(instance, grantedPermission, Manifest.permission.READ_EXTERNAL_STORAGE, getResources().getString(R.string.permission_write_ext_record), 888, 0);
                }
                break;
            }
            case 889: {
                PermissionUtils.handlePermissionResult(instance, grantedPermission, Manifest.permission.WRITE_EXTERNAL_STORAGE, StringUtils.getLocalizedString(R.string.permission_write_ext_record, instance), 889, 890);
                break;
            }
            case 801:
                PermissionUtils.handlePermissionResult(instance, grantedPermission, "android.permission.READ_CONTACTS", StringUtils.getLocalizedString(R.string.permission_read_contacts, instance), 801, 801);
                break;
            case 803:
                PermissionUtils.handlePermissionResult(instance, grantedPermission, "android.permission.READ_PHONE_STATE", StringUtils.getLocalizedString(R.string.permission_call, instance), 803, 803);
                break;
            case 891:
                PermissionUtils.handlePermissionResult(instance, grantedPermission, Manifest.permission.READ_CALL_LOG, StringUtils.getString(R.string.permission_call_log), 891, 891);
                break;
            case 111:
                // Code 111 passes the permissions the system reported, while code 444 passes the
                // fixed camera and storage set.
                PermissionUtils.handleMultiplePermissionResult(instance, grantedPermission, getResources().getString(R.string.phone), 111, 111, permissions);
                break;
            case 444:
                PermissionUtils.handleMultiplePermissionResult(instance, grantedPermission, getResources().getString(R.string.permission_camera), 444, 444, PermissionUtils.CAMERA_STORAGE_PERMISSIONS);
                break;
            default:
                break;
        }
    }

    /**
     * When the permission is granted, the event carries the caller's code and message. Otherwise
     * it carries -1 and a prefixed message, so (false, 23, "CONTACTS") posts -1 with
     * "DENIED_PERMISSION: CONTACTS".
     */
    public static void postPermissionEvent(boolean hasPermission,int code, String message){
        if (hasPermission){
            EventBus.getDefault().post(new WelcomePermissionEvent(code, message));
        } else {
            EventBus.getDefault().post(new WelcomePermissionEvent(-1, "DENIED_PERMISSION: " + message));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For 111, checkSimState runs if every permission is now held; otherwise the permission
        // pop-up is shown. Codes 801, 803 and 890 report the current state of one permission
        // through postPermissionEvent with code 23.
        switch (requestCode){
            case 111:
                if (PermissionUtils.hasPermissions(instance, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                    checkSimState();
                } else {
                    showPermissionDialog();
                }
                break;
            case 801:
                postPermissionEvent(PermissionUtils.hasPermissions(instance, Manifest.permission.READ_CONTACTS), 23, "CONTACTS");
                break;
            case 803:
                postPermissionEvent(PermissionUtils.hasPermissions(instance, "android.permission.READ_PHONE_STATE"), 23, "TELEPHONE");
                break;
            case 890:
                postPermissionEvent(PermissionUtils.hasPermissions(instance, Manifest.permission.WRITE_EXTERNAL_STORAGE), 23, "STORAGE");
                break;
        }
        // After the switch, every result, whatever its code, is forwarded to the mandatory-data
        // fragment while the pager is on page 4.
        if ((viewPager.getCurrentItem() == 4) && (mandatoryDataFragment != null)){
            mandatoryDataFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Check Sim State
     */
    public final void checkSimState(){
        // The content layout is revealed unless Utils.shouldHideContent says otherwise. The SIM
        // checks below run either way.
        if (!Utils.shouldHideContent()) {
            showContent();
        }

        permissionGranted = true;

        // Lets the welcome fragment refresh its accept state now that permissions are known to be
        // granted.
        if(welcomeFragment != null) {
            welcomeFragment.updateAcceptState();
        }

        TelephonyManager telManager = (TelephonyManager) VoopeeApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);

        // The SIM state picks one of three paths. When ready, identifiers are compared. When
        // absent or unknown, the status depends on SettingsProvider.GET_MSISDN_FROM_SIM. In any
        // other state, the code waits for signal changes through SimStateListener.
        if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Once the SIM is ready, a listener left from an earlier call stops receiving updates;
            // the field itself is kept.
            if (simStateListener != null) {
                telManager.listen(simStateListener, PhoneStateListener.LISTEN_NONE);
            }
            String phoneNumber = telManager.getLine1Number();
            String imsi = telManager.getSubscriberId();
            String iccId = telManager.getSimSerialNumber();

            // Slot 0's active subscription overrides the identifiers on API 22 and later, in the
            // same way as in saveSimInfo.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                SubscriptionManager sManager = SubscriptionManager.from(VoopeeApplication.getAppContext());
                SubscriptionInfo subInfo = sManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                if (subInfo != null) {
                    phoneNumber = subInfo.getNumber();
                    int subId = subInfo.getSubscriptionId();
                    try { // Use Reflection to get IMSI
                        Class<?> c = Class.forName("android.telephony.TelephonyManager");
                        Method m = c.getMethod("getSubscriberId", int.class);
                        Object r = m.invoke(telManager, subId);
                        imsi = (String) r;
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    iccId = subInfo.getIccId();
                }
            }

            // One identifier decides, in order of priority: an IMSI of exactly 15 characters, then
            // a non-empty ICCID, then a non-empty number. If none is usable, no SIM-change status
            // is set on this path.
            if (imsi != null && !imsi.equals("") && imsi.length() == 15) {

                // A non-null, non-empty stored IMSI means a SIM is known. If it differs and there
                // is no account, the status becomes 1. If there is an account, the status becomes
                // 3 and profile preferences, the app folders and contact registrations are
                // cleared. Either way the screen returns to 0.
                if (!"".equals(Common.getInstance().getImsi()) && Common.getInstance().getImsi() != null) {
                    if (!imsi.equals(Common.getInstance().getImsi())) {
                        // Check if has account
                        if ("".equals(Common.getInstance().getAccount())) {
                            Common.getInstance().setSimChangeStatus(1);
                            Common.getInstance().setSimConfirmation(0);
                        } else {
                            Common.getInstance().setSimChangeStatus(3);
                            //Not Unregistered
                            Prefs.putString("FNAME", "");
                            Prefs.putString("LNAME", "");
                            Prefs.putString("EMAIL", "");
                            Prefs.putString("COUNTRY", "");
                            Prefs.putInt("COUNTRY_POS", 0);
                            Prefs.putString("EXPIRATION", "");

                            NCEFileUtility.deleteDir(NCEFileUtility.getMainFolder().getAbsolutePath());
                            NCEFileUtility.deleteDir(NCEFileUtility.getMainCachedFolder().getAbsolutePath());

                            // Removes the normalized account number from registeredNumbers. When
                            // the normalized profile number maps to a contact, that contact's id
                            // is removed from registeredContactIds.
                            ContactManager.getInstance().registeredNumbers.remove(StringUtils.normalizeNumber(Common.getInstance().getAccount()));
                            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())) != null){
                                ContactManager.getInstance().registeredContactIds.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())).getContactId());
                            }

                        }
                        Common.getInstance().setVoopeeScreen(0);
                    } else { // - SIM NOT CHANGED: (new sim match)
                        Common.getInstance().setSimChangeStatus(0);
                        Common.getInstance().setSimConfirmation(0);
                    }
                } else { // - UNKNOWN SIM BEFORE
                    // - SIM UNKNOWN BEFORE EVENT (old sim retrieve not existing):
                    Common.getInstance().setSimChangeStatus(2);
                    if (Common.getInstance().getVoopeeScreen() == 0){
                        Common.getInstance().setVoopeeScreen(0);
                    } else if (Common.getInstance().getVoopeeScreen() == 11) {
                        Common.getInstance().setVoopeeScreen(11);
                    } else if (Common.getInstance().getVoopeeScreen() == 12) {
                        Common.getInstance().setVoopeeScreen(12);
                    } else if (Common.getInstance().getVoopeeScreen() == 9) {
                        Common.getInstance().setVoopeeScreen(9);
                    }
                }
            } else if (iccId != null && !iccId.equals("")) {
                // Reached only when the IMSI is unusable. It applies the same known, changed and
                // unchanged logic to the stored SIM serial, and an unknown previous serial gives
                // status 2 with screen 0.
                if (!"".equals(Common.getInstance().getSimSerial()) && Common.getInstance().getSimSerial() != null) {
                    if (!iccId.equals(Common.getInstance().getSimSerial())) {
                        // - SIM CHANGED EVENT (new sim not match):
                        // Check if has account
                        if ("".equals(Common.getInstance().getAccount())) {
                            Common.getInstance().setSimChangeStatus(1);
                            Common.getInstance().setSimConfirmation(0);
                        } else {
                            Common.getInstance().setSimChangeStatus(3);
                            //Not Unregistered
                            Prefs.putString("FNAME", "");
                            Prefs.putString("LNAME", "");
                            Prefs.putString("EMAIL", "");
                            Prefs.putString("COUNTRY", "");
                            Prefs.putInt("COUNTRY_POS", 0);
                            Prefs.putString("EXPIRATION", "");

                            NCEFileUtility.deleteDir(NCEFileUtility.getMainFolder().getAbsolutePath());
                            NCEFileUtility.deleteDir(NCEFileUtility.getMainCachedFolder().getAbsolutePath());

                            ContactManager.getInstance().registeredNumbers.remove(StringUtils.normalizeNumber(Common.getInstance().getAccount()));
                            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())) != null){
                                ContactManager.getInstance().registeredContactIds.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())).getContactId());
                            }

                        }
                        Common.getInstance().setVoopeeScreen(0);
                    } else { // - SIM NOT CHANGED: (new sim match)
                        Common.getInstance().setSimChangeStatus(0);
                        Common.getInstance().setSimConfirmation(0);
                    }
                } else { // - UNKNOWN SIM BEFORE
                    // - SIM UNKNOWN BEFORE EVENT (old sim retrieve not existing):
                    Common.getInstance().setSimChangeStatus(2);
                    Common.getInstance().setSimConfirmation(0);
                    Common.getInstance().setVoopeeScreen(0);
                }
            } else if (phoneNumber != null && !phoneNumber.equals("")) {
                // Reached only when both the IMSI and ICCID are unusable. The SIM number is
                // compared with the stored MSISDN by the same rules.
                if (!"".equals(Common.getInstance().getMsisdn()) && Common.getInstance().getMsisdn() != null) {
                    if (!phoneNumber.equals(Common.getInstance().getMsisdn())) {
                        // Check if has account
                        if ("".equals(Common.getInstance().getAccount())) {
                            Common.getInstance().setSimChangeStatus(1);
                            Common.getInstance().setSimConfirmation(0);
                        } else {
                            Common.getInstance().setSimChangeStatus(3);
                            //Not Unregistered
                            Prefs.putString("FNAME", "");
                            Prefs.putString("LNAME", "");
                            Prefs.putString("EMAIL", "");
                            Prefs.putString("COUNTRY", "");
                            Prefs.putInt("COUNTRY_POS", 0);
                            Prefs.putString("EXPIRATION", "");

                            NCEFileUtility.deleteDir(NCEFileUtility.getMainFolder().getAbsolutePath());
                            NCEFileUtility.deleteDir(NCEFileUtility.getMainCachedFolder().getAbsolutePath());

                            ContactManager.getInstance().registeredNumbers.remove(StringUtils.normalizeNumber(Common.getInstance().getAccount()));
                            if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())) != null){
                                ContactManager.getInstance().registeredContactIds.remove(ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeNumber(Common.getInstance().getProfileNumber())).getContactId());
                            }
                        }
                        Common.getInstance().setVoopeeScreen(0);
                    } else { // - SIM NOT CHANGED: (new sim match)
                        Common.getInstance().setSimChangeStatus(0);
                        Common.getInstance().setSimConfirmation(0);
                    }
                } else { // - UNKNOWN SIM BEFORE
                    // - SIM UNKNOWN BEFORE EVENT (old sim retrieve not existing):
                    Common.getInstance().setSimChangeStatus(2);
                    Common.getInstance().setSimConfirmation(0);
                    Common.getInstance().setVoopeeScreen(0);
                }
            }

            //If Not set
            if (Common.getInstance().getImsi() == null) {
                //Save new values if old imsi is null.
                Common.getInstance().setMsisdn(phoneNumber);
                // The read values become the stored baseline only while no IMSI is stored. An
                // empty stored IMSI is not null, so it blocks this save.
                Common.getInstance().setImsi(imsi);
                Common.getInstance().setSimSerial(iccId);
            }

        } else if ((telManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) || (telManager.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN)) {
            //// - SIM ABSENT/SIM UNKNOWN EVENT
            // - Verify phone number from sim
            // - Check if phone number from sim is DISABLED
            if (!SettingsProvider.GET_MSISDN_FROM_SIM) {
                // With the SIM absent or unknown, a disabled GET_MSISDN_FROM_SIM leaves the status
                // at 0. Otherwise the status becomes 4 and the screen returns to 0, which shows
                // the error dialog below.
                Common.getInstance().setSimChangeStatus(0);
                Common.getInstance().setSimConfirmation(0);
            } else {
                Common.getInstance().setSimChangeStatus(4);
                Common.getInstance().setSimConfirmation(0);
                Common.getInstance().setVoopeeScreen(0);
            }
        } else {
            // The listener is created once and subscribed to signal-strength changes. Its callback
            // runs refreshSetup again when the SIM becomes ready.
            if (simStateListener == null) {
                simStateListener = new SimStateListener();
            }
            telManager.listen(simStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        // The status read here may come from an earlier call, since the ready path without a
        // usable identifier and the waiting path set none.
        if (Common.getInstance().getSimChangeStatus() == 4) { // Go To Sign Up Options
            Common.getInstance().setVoopeeScreen(0);

            // Status 4 stops the service's foreground state and notification through SipManager
            // when both are available. The error dialog is shown once, not stacked.
            if(SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                SipManager.getInstance().getHalfPriceService().stopForeground(true);
                SipManager.getInstance().getHalfPriceService().cancelVoopeeNotification();
            }

            if (!errorDialog.isShowing()) {
                errorDialog.show();
            }
        }
        else if (Common.getInstance().getSimChangeStatus() == 3) {
            // - Check if choose same sim/ or unknown sim with ongoing no number and stay same sim
            if ((Common.getInstance().getChangeSimOption() == 1) && (SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) && SipManager.getInstance().getHalfPriceService().getSipState() == SipManagerState.IDLE) {
                // Check if new imsi is equal to current imsi or sim changed unknown before
                if (!"".equals(Common.getInstance().getAccount())) {
                    if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                        String imsi = telManager.getSubscriberId();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            SubscriptionManager sManager = SubscriptionManager.from(VoopeeApplication.getAppContext());
                            SubscriptionInfo subInfo = sManager.getActiveSubscriptionInfoForSimSlotIndex(0);
                            if (subInfo != null) {
                                int subId = subInfo.getSubscriptionId();
                                try { // Use Reflection to get IMSI
                                    Class<?> c = Class.forName("android.telephony.TelephonyManager");
                                    Method m = c.getMethod("getSubscriberId", int.class);
                                    Object r = m.invoke(telManager, subId);
                                    imsi = (String) r;
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }
                        }
                        if (imsi != null && !imsi.equals("") && imsi.length() == 15) {
                            if (imsi.equals(Common.getInstance().getImsi())) {
                                Common.getInstance().setSimConfirmation(0);
                                Common.getInstance().setChangeSimOption(0);
                            }
                        }
                    }
                    // The contacts observer's pending flag is cleared before leaving for the main
                    // dialer.
                    ContactsContentObserver.updatePending = false;
                    Common.getInstance().setVoopeeScreen(9);

                    Intent intent = new Intent(instance, HalfPriceAndroidClientActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    startActivity(intent);
                    finish();
                }
                else {
                    //no account and number selection
                    if (Common.getInstance().getVoopeeScreen() == 0){
                        Common.getInstance().setVoopeeScreen(0);
                    } else if (Common.getInstance().getVoopeeScreen() == 11){
                        Common.getInstance().setVoopeeScreen(11);
                    } else if (Common.getInstance().getVoopeeScreen() == 12){
                        Common.getInstance().setVoopeeScreen(12);
                    } else if (Common.getInstance().getVoopeeScreen() == 9){
                        Common.getInstance().setVoopeeScreen(9);
                    }
                }
            } else {
                // Any other status-3 case stops the foreground service, returns to screen 0 and
                // clears the selected number. changeSimDialog opens only when no GenericDialog,
                // error dialog or change-SIM dialog is visible and the welcome fragment is absent
                // or its progress is hidden.
                if(SipManager.getInstance() != null && SipManager.getInstance().getHalfPriceService() != null) {
                    SipManager.getInstance().getHalfPriceService().stopForeground(true);
                    SipManager.getInstance().getHalfPriceService().cancelVoopeeNotification();
                }
                Common.getInstance().setVoopeeScreen(0); // - Set to default screen

                Common.getInstance().setSelectedNumber("");

                if (!GenericDialog.visible && !errorDialog.isShowing() && !changeSimDialog.isShowing() && (this.welcomeFragment == null || (this.welcomeFragment != null && WelcomeScreenFragment.isProgressHidden()))) {
                    changeSimDialog.show();
                }
            }
        }
        else if (!"".equals(Common.getInstance().getAccount()) && (Common.getInstance().getVoopeeScreen() == 9)) {
            // Main Dialer
            ContactsContentObserver.updatePending = false;
            // With an account on screen 9, every SIM-change field is reset before leaving. If
            // other activities lie beneath, the state is set back to IDLE when SIP status is 1 and
            // the activity finishes; otherwise the main activity is launched in a new task.
            Common.getInstance().setVoopeeScreen(9);

            // - Set all to default
            Common.getInstance().setSimChangeStatus(0);
            Common.getInstance().clearSimChangeData();
            Common.getInstance().setSimConfirmation(0);
            Common.getInstance().setChangeSimOption(0);

            if (!this.isTaskRoot()) {
                if (Common.getInstance().getSipStatus() == 1 && SipManager.getInstance() != null) {
                    SipManager.getInstance().setStatusChanged(SipManagerState.IDLE);
                }

                finish();
            } else {
                Intent intent = new Intent(instance, HalfPriceAndroidClientActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                startActivity(intent);
                finish();
            }

        }
    }

    private void refreshSetup(){
        // Does nothing once the activity is finishing.
        if ((instance != null) && !instance.isFinishing()) {
            if(PermissionUtils.hasPermissions(instance, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS)) {
                checkSimState();
            } else {
                // On screen 0 without permissions nothing happens here; the request waits for Next
                // on the welcome page. Any other screen shows the loading layout and requests the
                // permissions with code 111.
                if (Common.getInstance().getVoopeeScreen() != 0) {
                    showLoading();
                    // - request permissions
                    PermissionUtils.requestMultiplePermissions(instance, Utils.getString(VoopeeApplication.getAppContext(), R.string.phone), 111, 111, PermissionUtils.VIEW_SIGN_UP_ACCOUNT, PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
                }
            }
        }
    }

    public class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast only triggers refreshSetup while viewPager is null; otherwise it is
            // ignored.
            if (intent.getAction() != null) {
                if (viewPager == null) {
                    refreshSetup();
                }
            }
        }
    }

    /**
     * Listens for signal strength changes and refreshes the setup once the SIM is ready.
     */
    class SimStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            // A GSM strength above 0 with a ready SIM reruns refreshSetup. Callbacks keep arriving
            // until checkSimState finds the SIM ready or onDestroy stops the listener.
            int strength = signalStrength.getGsmSignalStrength();

            if (strength > 0) {
                final Context ctx = VoopeeApplication.getAppContext();
                TelephonyManager telManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (telManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    refreshSetup();
                }
            }
        }
    }

    /**
     * Permissions pop-up shown when the required permissions are missing.
     */
    public final void showPermissionDialog() {
        // The root content view supplies layout parameters, but the inflated view is not attached
        // to it; the dialog hosts it.
        View permissionDialogView = LayoutInflater.from(this).inflate(R.layout.permission_request, (ViewGroup) findViewById(android.R.id.content), false);
        RecyclerView viewPermission = permissionDialogView.findViewById(R.id.rv_permission_items);
        viewPermission.setLayoutManager(new LinearLayoutManager(instance));

        PermissionDialogAdapter permissionDialogAdapter = new PermissionDialogAdapter();
        List<PermissionItem> items = new ArrayList<>();
        // The list always holds three items: call, contacts, then call log. Both branches add the
        // same third item.
        items.add(0, new PermissionItem(StringUtils.getLocalizedString(R.string.call_permission, instance), StringUtils.getLocalizedString(R.string.call_permission_description, instance)));
        items.add(1, new PermissionItem(StringUtils.getLocalizedString(R.string.contacts_permission, instance), StringUtils.getLocalizedString(R.string.contacts_permission_description, instance)));
        boolean hasCallLog = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) ? false : true;
        if (hasCallLog) {
            items.add(2, new PermissionItem(StringUtils.getLocalizedString(R.string.call_log_permission, instance), StringUtils.getLocalizedString(R.string.call_log_permission_description, instance)));
        }else {
            items.add(2, new PermissionItem(StringUtils.getLocalizedString(R.string.call_log_permission, instance), StringUtils.getLocalizedString(R.string.call_log_permission_description, instance)));
        }

        permissionDialogAdapter.items = items;
        viewPermission.setAdapter(permissionDialogAdapter);

        AlertDialog.Builder permissionDialogBuilder = new AlertDialog.Builder(instance);
        permissionDialogBuilder.setPositiveButton(StringUtils.getString(R.string.continuing), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Continue asks the welcome fragment's current instance to request phone
                // permissions. With no instance, the dialog just closes.
                if (WelcomeScreenFragment.getInstance() != null) {
                    WelcomeScreenFragment.getInstance().requestPhonePermissions();
                }
            }
        });
        permissionDialogBuilder.setView(permissionDialogView);
        // The dialog is built only on the first call; later calls reuse it, and their freshly
        // built views and builder are not used. It cannot be cancelled by Back or by touching
        // outside, so Continue is the only way out.
        if (permissionDialog == null) {
            permissionDialog = permissionDialogBuilder.create();
            permissionDialog.setCanceledOnTouchOutside(false);
            permissionDialog.setCancelable(false);
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    @Subscribe
    public void onEvent(String event) {
        // Any String posted on the default EventBus arrives here, but only "Dismiss-Dialog-Signup"
        // is acted on. It re-shows page 1 on screen 11, then posts event 99 for other subscribers
        // whatever the screen.
        if (event.equals("Dismiss-Dialog-Signup")){
            if (Common.getInstance().getVoopeeScreen() == 11) {
                showFragment(1);
            }
            EventBus.getDefault().post(new WelcomePermissionEvent(99, "DISMISS_DIALOG: "));
        }
    }

}
