package ph.privivex.nce.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * A signed-up user (OWN_NUMBER) on a phone with a SIM and the permissions granted, the SIP server
 * stand-in on loopback at a free port (SettingsProvider's), and a second user (OTHER_NUMBER)
 * with an account there and a test user agent. The SIP service runs as Android runs it when the
 * screens start and bind it. The phone has a phone-sized screen.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class SipStandInTestBase {
    protected static final String OWN_NUMBER = "639170000001";
    protected static final String OWN_IMSI = "515020000000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    protected static final String SIM_NUMBER = "+639171234567";
    protected static final String OTHER_NUMBER = "639170000002";
    protected static final long TIMEOUT = 8000;

    protected Application app;
    protected SipServerStandIn server;
    protected SipTestUserAgent other;
    protected ServiceController<HalfPriceService> serviceController;
    protected ActivityController<HalfPriceAndroidClientActivity> mainController;
    /** The screens open, the last first: the main screen and the call screens opened over it. */
    protected final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppTestReset.freshProcess();
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        server = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        server.addAccount(OWN_NUMBER, OWN_IMSI);
        server.addAccount(OTHER_NUMBER, "515020000000002");
        other = new SipTestUserAgent(OTHER_NUMBER, SettingsProvider.sipDomain, SettingsProvider.sipDomain, port);

        PhoneProviders.register();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("data_mode", 0)
                .putInt("voopee_screen", 9)
                .putString("msisdn", SIM_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
        // the number chosen at sign-up, kept as sign-up keeps it
        Common.getInstance().setUserNumber(OWN_NUMBER);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
    }

    @After
    public void stopStandIn() {
        AppTestReset.tearDown(screens, mainController, serviceController, other, server);
    }

    /** The SIP service as Android runs it: created, and what a bind of it reaches. */
    protected HalfPriceService startService() {
        serviceController = Robolectric.buildService(HalfPriceService.class, new Intent(app, HalfPriceService.class))
                .create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                serviceController.get().onBind(new Intent(app, HalfPriceService.class)));
        return serviceController.get();
    }

    /** Starts the service and waits until it says it is registered. */
    protected HalfPriceService startRegisteredService() {
        HalfPriceService service = startService();
        waitForState(SipManagerState.READY);
        return service;
    }

    /**
     * Opens the app from the manifest's launcher; sign-up passes the signed-up user on to the
     * main screen, which is set up until its bottom bar is there.
     */
    protected HalfPriceAndroidClientActivity launchFromTheLauncher() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch = new Intent(launch).setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        ActivityController<Activity> launcher = Robolectric.buildActivity(activityClass(found.get(0).activityInfo.name),
                launch).setup();
        idleFor(300);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("sign-up passes a signed-up user on", next);
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), next.getComponent().getClassName());
        mainController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, next).setup();
        screens.add(mainController);
        final HalfPriceAndroidClientActivity main = mainController.get();
        waitFor("the main screen", new Condition() {
            @Override
            public boolean met() {
                return main.bottomBar != null;
            }
        });
        return main;
    }

    /** The dialpad's keys 0 to 9 and its call button, as the pad binds them. */
    private static final int[] DIGIT_KEYS = {2131296491, 2131296492, 2131296493, 2131296494, 2131296495,
            2131296496, 2131296497, 2131296498, 2131296499, 2131296500};
    protected static final int CALL_KEY = 2131296519;

    /** Opens the dialpad tab of the main screen, keys the number in and presses call. */
    protected static void dial(HalfPriceAndroidClientActivity main, String number) {
        UserTap.tap(main.bottomBar.getTabWithId(2131296451));
        idleFor(200);
        assertEquals("the dialpad page", 2, main.currentPage);
        for (char digit : number.toCharArray()) {
            UserTap.tap(main.findViewById(DIGIT_KEYS[digit - '0']));
        }
        UserTap.tap(main.findViewById(CALL_KEY));
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> activityClass(String name) {
        try {
            return (Class<Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the call screen the app started last over the screen that shows, as Android opens it. */
    protected CallScreenActivity openStartedCallScreen() {
        return UserTap.openStarted(screens, CallScreenActivity.class);
    }

    protected interface Condition {
        boolean met();
    }

    /** Runs the main looper (where the SIP states are delivered) until the condition holds. */
    protected static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out waiting for " + what + " (state " + HalfPriceService.getSipState() + ")");
    }

    protected static void waitForState(final SipManagerState state) {
        waitFor(state.name(), new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == state;
            }
        });
    }

    protected static void waitForCallScreenState(final int callState) {
        waitFor("call screen state " + callState, new Condition() {
            @Override
            public boolean met() {
                return CallScreenActivity.callState == callState;
            }
        });
    }

    /** The call screen closes itself (after its end screen), and the screen under it comes back. */
    protected void waitForFinish(final Activity screen) {
        waitFor("the call screen to close", new Condition() {
            @Override
            public boolean met() {
                return screen.isFinishing();
            }
        });
        UserTap.finished(screens);
    }

    /** Lets the main looper's clock and the app's threads run on for about that long. */
    protected static void idleFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
