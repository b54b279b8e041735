package ph.privivex.nce.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.support.design.widget.NavigationView;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.roughike.bottombar.BottomBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * Job 00, the start of the program: the manifest's launcher, the sign-up welcome screen of a new
 * install, the main screen of a signed-up user with its five bottom tabs, the pages the tabs and
 * the drawer open, and a text shared to the app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {
    private static final String OWN_NUMBER = "639170000001";
    private static final String OWN_IMSI = "515020000000001";
    private static final long TIMEOUT = 15000;

    private Application app;
    private ActivityController<? extends Activity> controller;
    private ServiceController<HalfPriceService> serviceController;
    private ActivityController<HalfPriceAndroidClientActivity> mainController;
    private SipServerStandIn sipServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resetStatics();
        PhoneProviders.register();
    }

    /** Singletons an earlier test of this JVM may have left, holding its application. */
    private static void resetStatics() throws Exception {
        clearStatic(Common.class, "instance");
        clearStatic(WelcomeScreenFragment.class, "instance");
        clearStatic(WelcomeScreenFragment.class, "rootView");
        // a fresh process: the main screen shows its splash while the first loading runs
        VoopeeApplication.hasPendingSync = true;
        VoopeeApplication.messageSyncEnabled = true;
        VoopeeApplication.initialLoadingStep = 3;
        HalfPriceService.sipState = SipManagerState.IDLE;
        SipManager.isRegistering = false;
    }

    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (serviceController != null) {
            try {
                serviceController.destroy();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        if (SipManager.getInstance() != null) {
            SipManager.getInstance().close();
        }
        if (sipServer != null) {
            sipServer.stop();
        }
    }

    @Test
    public void newInstallShowsTheSignUpWelcomeScreen() {
        Intent launch = launcherIntent();
        assertEquals(SignUpActivity.class.getName(), launch.getComponent().getClassName());

        ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class, launch).setup();
        controller = signUp;
        idle(500);

        SignUpActivity activity = signUp.get();
        assertTrue("the welcome page is shown", activity.welcomeFragment != null && activity.welcomeFragment.isAdded());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void signedUpShowsTheMainScreenWithFiveBottomTabs() {
        HalfPriceAndroidClientActivity main = startSignedUp();

        BottomBar bottomBar = (BottomBar) main.findViewById(2131296448);
        assertNotNull(bottomBar);
        int[] tabs = {2131296450, 2131296451, 2131296452, 2131296453, 2131296454};
        for (int tab : tabs) {
            assertNotNull("bottom tab " + tab, bottomBar.getTabWithId(tab));
            assertEquals(View.VISIBLE, bottomBar.getTabWithId(tab).getVisibility());
        }
        assertEquals(5, bottomBar.getChildCount());
    }

    @Test
    public void eachBottomTabOpensItsPage() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        BottomBar bottomBar = (BottomBar) main.findViewById(2131296448);

        // The contacts tab is selected at first, so it is tapped last.
        int[][] tabPages = {{2131296451, 2}, {2131296452, 4}, {2131296453, 3}, {2131296454, 5}, {2131296450, 1}};
        for (int[] tabPage : tabPages) {
            bottomBar.getTabWithId(tabPage[0]).performClick();
            idle(300);
            assertEquals("page of tab " + tabPage[0], tabPage[1], main.currentPage);
        }
        assertNotNull(main.peopleManager);
        assertNotNull(main.messagesManager);
        assertNotNull(main.moodsManager);
        assertNotNull(main.moreManager);
    }

    @Test
    public void eachDrawerItemOpensItsPage() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        NavigationView navigationView = (NavigationView) main.findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();

        // The More items of the drawer: each shows the More page at its own state.
        int[][] itemStates = {
                {2131296361, 2}, {2131296661, 12}, {R.id.more_topup, 4}, {2131296819, 11},
                {2131296981, 20}, {2131296990, 21}, {2131297006, 16}, {2131297699, 13},
                {2131298042, 7}, {2131298082, 6}, {2131298485, 8}};
        for (int[] itemState : itemStates) {
            if (menu.findItem(itemState[0]) == null) {
                continue;
            }
            main.currentPage = 1;
            menu.performIdentifierAction(itemState[0], 0);
            idle(600);
            assertEquals("page of drawer item " + itemState[0], 5, main.currentPage);
            assertEquals("More state of drawer item " + itemState[0], itemState[1], main.moreManager.state);
        }

        // The log item opens the debug screen.
        shadowOf(app).clearNextStartedActivities();
        menu.performIdentifierAction(R.id.more_log, 0);
        idle(300);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the log item starts an activity", started);
        assertEquals("ph.privivex.nce.DebugInfoActivity", started.getComponent().getClassName());

        // The online switch is the action view of its item.
        assertNotNull(menu.findItem(R.id.nav_online).getActionView());

        // Exit closes the main screen.
        menu.performIdentifierAction(R.id.exit, 0);
        idle(500);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharingATextOpensTheComposeScreenWithTheText() {
        HalfPriceAndroidClientActivity main = startSignedUp();

        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Lunch at noon?")
                .setPackage(app.getPackageName());
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(share, 0);
        assertTrue("the app takes shared text", !handlers.isEmpty());
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), handlers.get(0).activityInfo.name);

        share.setComponent(new ComponentName(app, HalfPriceAndroidClientActivity.class));
        mainController.newIntent(share);
        idle(1500);

        assertEquals(3, main.currentPage);
        assertEquals(8, main.messagesManager.state);
        assertTrue("the compose screen is shown", main.messagesManager.recipientSelection.isAdded());
        await("the shared text in the compose field", () -> {
            EditText compose = main.messagesManager.recipientSelection.composeMessage;
            return compose != null && "Lunch at noon?".equals(compose.getText().toString());
        });
    }

    /**
     * A signed-up user (stored sign-up screen 9 and account, permissions granted) starts from the
     * launcher, which passes on to the main screen; the main screen is set up until its bottom bar
     * is there.
     */
    private HalfPriceAndroidClientActivity startSignedUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("account_type", 9)
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("voopee_screen", 9)
                .putString("msisdn", OWN_NUMBER)
                .putString("user_number", OWN_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number("+" + OWN_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");

        // The SIP service runs when the screens bind it, with the user known to the SIP server.
        try {
            DatagramSocket probe = new DatagramSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            SettingsProvider.sipPort = port;
            SettingsProvider.udpPort = port;
            PriorityRegList.rebuildPrioList(null);
            sipServer = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
            sipServer.addAccount(OWN_NUMBER, OWN_IMSI);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        serviceController = Robolectric.buildService(HalfPriceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                serviceController.get().onBind(new Intent()));

        ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class, launcherIntent()).setup();
        idle(300);
        Intent next = shadowOf(signUp.get()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("sign-up passes a signed-up user on", next);
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), next.getComponent().getClassName());

        mainController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, next).setup();
        controller = mainController;
        final HalfPriceAndroidClientActivity main = mainController.get();
        await("the main screen", () -> main.findViewById(2131296448) != null && main.bottomBar != null);
        idle(300);
        return main;
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertTrue("a MAIN/LAUNCHER activity", !found.isEmpty());
        return new Intent(intent).setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    private static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle(50);
            try {
                if (condition.met()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper for about ms, letting the app's own threads work meanwhile. */
    private static void idle(long ms) {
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
