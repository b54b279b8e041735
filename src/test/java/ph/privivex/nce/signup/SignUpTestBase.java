package ph.privivex.nce.signup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.signup.PhoneSms;
import ph.privivex.nce.stubs.signup.SignUpServiceStandIn;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * A new phone: a ready SIM with its own number, no account, the permissions the sign-up pop-up
 * asks for granted. The sign-up web service and the SIP server stand-ins run on loopback at the
 * ports SettingsProvider names; an account the sign-up service opens is known to the SIP server
 * too, as both stand for the one operator. The SIP service runs as the app starts it.
 */
public abstract class SignUpTestBase {
    protected static final String OWN_MSISDN = "+639171234567";
    protected static final String NATIONAL_NUMBER = "9171234567";
    protected static final String OWN_IMSI = "515020000000001";
    protected static final long TIMEOUT = 10000;

    protected Application app;
    protected SignUpServiceStandIn signUpService;
    protected SipServerStandIn sipServer;
    protected PhoneSms phoneSms;
    protected ServiceController<HalfPriceService> serviceController;
    protected ActivityController<SignUpActivity> activityController;

    @Before
    public void startStandIns() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        PhoneProviders.register();

        DatagramSocket probe = new DatagramSocket(0);
        int sipPort = probe.getLocalPort();
        probe.close();
        SettingsProvider.sipPort = sipPort;
        SettingsProvider.udpPort = sipPort;
        PriorityRegList.rebuildPrioList(null);
        sipServer = new SipServerStandIn(SettingsProvider.sipDomain, sipPort).start();

        signUpService = new SignUpServiceStandIn(SettingsProvider.HTTP_SIGNUP_WS_HOST, SettingsProvider.HTTP_SIGNUP_WS_PORT,
                SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER, SettingsProvider.COOKIE_VALUE).start();
        sipServer.learnAccountsFrom(signUpService);
        phoneSms = new PhoneSms(app);

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(OWN_MSISDN);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimSerialNumber("8963020000000000001");
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        telephony.setNetworkOperator("51502");

        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(PermissionUtils.CONTACTS_PERMISSIONS_PLACEHOLDER);
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
    }

    @After
    public void stopStandIns() {
        AppTestReset.tearDown(activityController, serviceController, signUpService, sipServer);
    }

    /** Singletons an earlier test of this JVM (or an earlier run of the app) may have left. */
    protected static void resetStatics() throws Exception {
        clearStatic(Common.class, "instance");
        clearStatic(WelcomeScreenFragment.class, "instance");
        clearStatic(EnterNumberFragment.class, "instance");
        clearStatic(EnterAccessCodeFragment.class, "instance");
        clearStatic(NumberSelectionFragment.class, "instance");
        clearStatic(MandatoryDataFragment.class, "instance");
        clearStatic(CongratulationsFragment.class, "instance");
        WelcomeScreenFragment.oobCode = null;
        WelcomeScreenFragment.rootView = null;
        WelcomeScreenFragment.timedOut = false;
        NumberSelectionFragment.timedOut = false;
        HalfPriceService.sipState = SipManagerState.IDLE;
        SipManager.isRegistering = false;
        SignUpActivity.permissionGranted = false;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** The SIP service as the sign-up screen starts and binds it. */
    protected HalfPriceService startService() {
        serviceController = Robolectric.buildService(HalfPriceService.class).create();
        HalfPriceService service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Opens the app from the launcher. */
    protected SignUpActivity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SignUpActivity.class);
        activityController = Robolectric.buildActivity(SignUpActivity.class, launcher).setup();
        idle();
        return activityController.get();
    }

    /** Welcome screen: accept the terms and go on to the number screen. */
    protected void acceptTermsAndGoOn() {
        android.widget.CheckBox accept = (android.widget.CheckBox) WelcomeScreenFragment.rootView.findViewById(2131296709);
        tap(accept);
        tap(next());
    }

    /** Number screen: type the number, press Next and confirm it. */
    protected void enterNumberAndConfirm(String national) {
        type(EnterNumberFragment.getInstance().etPhoneNumber, national);
        tap(next());
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertNotNull("confirmation of the number", confirmation);
        clickButton(confirmation, DialogInterface.BUTTON_POSITIVE);
        idle();
    }

    /** Taps the view once the screen has settled: it must show with a size inside its window. */
    protected static void tap(View view) {
        settle();
        UserTap.tap(view);
        idle();
    }

    /** Types the text into the field that shows, in place of what it held, as the keyboard does. */
    protected static void type(EditText field, String text) {
        settle();
        UserTap.assertReachable(field);
        field.requestFocus();
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, field.getText().length());
        keyboard.commitText(text, 1);
        idle();
    }

    protected Button next() {
        return (Button) SignUpActivity.getInstance().findViewById(R.id.btn_next);
    }

    protected static int screen() {
        return Common.getInstance().getVoopeeScreen();
    }

    /** A dialog on screen whose message contains the text, or null. */
    protected static Dialog shownDialogSaying(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                TextView message = (TextView) dialog.findViewById(android.R.id.message);
                if (message != null && message.getText() != null && message.getText().toString().contains(text)) {
                    return dialog;
                }
            }
        }
        return null;
    }

    protected static void clickButton(Dialog dialog, int which) {
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            tap(((android.support.v7.app.AlertDialog) dialog).getButton(which));
        } else if (dialog instanceof android.app.AlertDialog) {
            tap(((android.app.AlertDialog) dialog).getButton(which));
        } else {
            throw new AssertionError("not an alert: " + dialog);
        }
    }

    /** The activity the app started last of the given kind, or null. */
    protected Intent startedActivity(Class<?> activity) {
        Intent found = null;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && activity.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * What a user waits for before the next tap: the display draws its frames for 300 ms of the
     * looper's clock, so a page that slides in (the sign-up pager's) comes to rest.
     */
    protected static void settle() {
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15));
            SignUpActivity screen = SignUpActivity.getInstance();
            if (screen != null && !screen.isDestroyed() && screen.getWindow().peekDecorView() != null) {
                screen.getWindow().getDecorView().draw(new Canvas());
            }
        }
    }

    protected interface Condition {
        boolean met();
    }

    /** Runs the main looper (where answers and SIP states arrive) until the condition holds. */
    protected void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what + " (screen " + screen() + ", SIP state "
                + HalfPriceService.getSipState() + ", sign-up service saw " + signUpService.getLog() + ")");
    }
}
