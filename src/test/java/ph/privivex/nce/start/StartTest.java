package ph.privivex.nce.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.more.MoreManager;
import ph.privivex.nce.more.MyInfoFragment;
import ph.privivex.nce.myconnections.MyConnectionsDialog;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.signup.WelcomeScreenFragment;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * The start of the program, from the manifest's launcher as Android starts it: the sign-up
 * welcome screen of a new install; the main screen of a signed-up user with its five bottom tabs,
 * each opening its page; the drawer's items; a text shared to the app; a later start that reopens
 * on My info; the invite that the empty Chatterly contacts tab offers. From the drawer: its
 * online switch, and its status item's list of Wi-Fi networks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp")
public class StartTest {
    private static final String OWN_NUMBER = "639170000001";
    private static final String OWN_IMSI = "515020000000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    private static final String SIM_NUMBER = "+639171234567";
    /**
     * Milliseconds of wall-clock time that await polls before failing: 15000 is 15 s.
     */
    private static final long TIMEOUT = 15000;

    private Application app;
    /**
     * Every activity built through launch is added here, including one that finished in onCreate,
     * so tearDown can end all of them.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Replaced whenever a test starts the main screen again; newIntent and the destroy steps go
     * through it.
     */
    private ActivityController<HalfPriceAndroidClientActivity> mainController;
    /**
     * Set by startSipService; the service is only created, and its binder answers the screens'
     * bind calls.
     */
    private ServiceController<HalfPriceService> serviceController;
    /**
     * Built by startSipService on the port the probe found; tearDown stops it through
     * AppTestReset.
     */
    private SipServerStandIn sipServer;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state left by an earlier test in the same JVM is cleared before anything is
        // launched.
        resetStatics();
        PhoneProviders.register();
    }

    @After
    public void tearDown() throws Exception {
        AppTestReset.tearDown(controllers, serviceController, sipServer);
        resetStatics();
    }

    /** Singletons and static state a test of this JVM leaves, holding its application. */
    private static void resetStatics() throws Exception {
        AppTestReset.freshProcess();
        clearStatic(WelcomeScreenFragment.class, "instance");
        clearStatic(WelcomeScreenFragment.class, "rootView");
        HalfPriceService.localProfile = null;
    }

    /**
     * getDeclaredField finds only fields that owner itself declares, so a renamed or moved field
     * throws NoSuchFieldException and fails setUp; the null receiver is allowed because the field
     * is static.
     */
    private static void clearStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @Test
    public void newInstallShowsTheSignUpWelcomeScreen() {
        // No preferences are seeded, so sign-up has no stored screen; only the SIM and the service
        // are set up.
        startSipService();
        Intent launch = launcherIntent();
        // The launcher entry resolves to the sign-up activity, not to the main screen.
        assertEquals(SignUpActivity.class.getName(), launch.getComponent().getClassName());

        SignUpActivity activity = launch(SignUpActivity.class, launch).get();
        idle(500);

        assertFalse(activity.isFinishing());
        assertTrue("the welcome page is shown", activity.welcomeFragment != null && activity.welcomeFragment.isAdded());
        // A null next-started activity means sign-up kept the user and started no other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void signedUpMainScreenHasFiveBottomTabsEachOpeningItsPage() {
        HalfPriceAndroidClientActivity main = startSignedUp();

        // The view under that id is cast to BottomBar; all five of its children must be tabs.
        BottomBar bottomBar = (BottomBar) main.findViewById(2131296448);
        assertEquals(5, bottomBar.getChildCount());
        // The contacts tab is selected at first, so it is tapped last.
        int[][] tabPages = {{2131296451, 2}, {2131296452, 4}, {2131296453, 3}, {2131296454, 5}, {2131296450, 1}};
        for (int[] tabPage : tabPages) {
            assertEquals("bottom tab " + tabPage[0], View.VISIBLE, bottomBar.getTabWithId(tabPage[0]).getVisibility());
            View tab = bottomBar.getTabWithId(tabPage[0]);
            // The tap waits until the tab is reachable, since a message shown over it would take
            // the touch.
            await("bottom tab " + tabPage[0] + ", no message over it", () -> UserTap.reachable(tab));
            UserTap.tap(tab);
            idle(300);
            assertEquals("page of tab " + tabPage[0], tabPage[1], main.currentPage);
        }
        // the contacts page shows its list
        assertTrue(main.findViewById(R.id.content_frame).isShown());
    }

    @Test
    public void eachDrawerItemOpensItsPage() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();

        // The More items of the drawer: each shows its page inside the More page.
        int[][] itemStates = {
                {2131296361, 2}, {2131296661, 12}, {R.id.more_topup, 4}, {2131296819, 11},
                {2131296981, 20}, {2131296990, 21}, {2131297006, 16}, {2131297699, 13},
                {2131298042, 7}, {2131298082, 6}, {2131298485, 8}};
        // Counts the items whose page had a view, so the final check fails if none of them showed
        // inside More.
        int pagesInMore = 0;
        for (int[] itemState : itemStates) {
            // Items the menu does not hold are skipped rather than failing the test.
            if (menu.findItem(itemState[0]) == null) {
                continue;
            }
            // Each item is opened from page 1, so the results do not depend on which item was
            // opened before.
            if (main.currentPage != 1) {
                // Back to the More menu, whose bar shows, and its Contacts tab
                main.onBackPressed();
                idle(300);
                View contacts = ((BottomBar) main.findViewById(2131296448)).getTabWithId(2131296450);
                await("the Contacts tab, no message over it", () -> UserTap.reachable(contacts));
                UserTap.tap(contacts);
                idle(300);
            }
            tapDrawerItem(main, itemState[0]);
            idle(600);
            // Every item lands on page 5; only the More state tells the items apart.
            assertEquals("page of drawer item " + itemState[0], 5, main.currentPage);
            assertEquals("More state of drawer item " + itemState[0], itemState[1], main.moreManager.state);
            android.support.v4.app.Fragment page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // A page without a view is not checked for its place in the layout.
            if (page != null && page.getView() != null) {
                pagesInMore++;
                assertTrue("the page of drawer item " + itemState[0] + " is on the More page",
                        isInside(page.getView(), main.findViewById(R.id.More)));
            }
        }
        assertTrue("the drawer's pages show in the More page", pagesInMore > 0);

        // The log item opens the debug screen.
        shadowOf(app).clearNextStartedActivities();
        tapDrawerItem(main, R.id.more_log);
        idle(300);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull("the log item starts an activity", started);
        assertEquals("ph.privivex.nce.DebugInfoActivity", started.getComponent().getClassName());

        // The online switch is the action view of its item.
        assertNotNull(menu.findItem(R.id.nav_online).getActionView());

        // Exit closes the main screen.
        tapDrawerItem(main, R.id.exit);
        idle(500);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sharingATextOpensTheComposeScreenWithTheText() {
        HalfPriceAndroidClientActivity main = startSignedUp();

        // The package filter limits the query to the app's own handlers of a plain-text send.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Lunch at noon?")
                .setPackage(app.getPackageName());
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(share, 0);
        assertTrue("the app takes shared text", !handlers.isEmpty());
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), handlers.get(0).activityInfo.name);

        // the main screen is singleTask: the running one gets the share
        share.setComponent(new ComponentName(app, HalfPriceAndroidClientActivity.class));
        // newIntent hands the share to the running instance instead of building a second main
        // screen.
        mainController.newIntent(share);
        idle(1500);

        assertEquals(3, main.currentPage);
        assertTrue("the compose screen is shown", main.messagesManager.recipientSelection.isAdded());
        // The compose field can be null until the fragment's view exists; await treats that, and
        // any exception, as not yet.
        await("the shared text in the compose field", () -> {
            EditText compose = main.messagesManager.recipientSelection.composeMessage;
            return compose != null && "Lunch at noon?".equals(compose.getText().toString());
        });
    }

    @Test
    public void sharingAPictureOpensTheComposeScreenWithThePicture() throws Exception {
        HalfPriceAndroidClientActivity main = startSignedUp();
        // Media provider stubs are registered so the picture can be given a content address below.
        PhoneMediaProvider.register();
        File camera = new File(app.getExternalFilesDir(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File picture = new File(camera, "IMG_0002.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        // A 64 by 48 bitmap written as JPEG at quality 90 gives the share a real image file.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, PhoneMediaProvider.addImage(picture))
                .setComponent(new ComponentName(app, HalfPriceAndroidClientActivity.class));
        mainController.newIntent(share);
        idle(1500);

        assertEquals(3, main.currentPage);
        // The compose screen must keep a path that ends in the picture's file name.
        await("the compose screen with the picture", () -> main.messagesManager.recipientSelection.isAdded()
                && main.messagesManager.recipientSelection.sharedPath.contains(picture.getName()));
        // More idling lets work the share posted run before teardown.
        idle(1000);
    }

    @Test
    public void twoBannersSentByTheServerShowInTurn() throws Exception {
        final HalfPriceAndroidClientActivity main = startSignedUp();
        await("the registration", () -> sipServer.isRegistered(OWN_NUMBER));
        // The banners expire one hour ahead: 3600000 ms.
        long hour = System.currentTimeMillis() + 3600000L;
        // The two pictures differ in shape: 80 by 20 is wider than tall and 40 by 40 is not, so
        // the width-over-height test tells which banner shows.
        sipServer.addBanner("Free calls", picture("wide.png", 80, 20), hour);
        sipServer.addBanner("Top up", picture("square.png", 40, 40), hour);

        assertTrue(sipServer.pushBanners(OWN_NUMBER));
        // Holds true for the wide banner and false for the square one; a size of 2 means both have
        // been seen.
        final Set<Boolean> shown = new HashSet<Boolean>();
        await("both banners in turn", () -> {
            if (main.bannerView.isShown() && main.bannerView.getDrawable() != null) {
                shown.add(main.bannerView.getDrawable().getIntrinsicWidth() > main.bannerView.getDrawable().getIntrinsicHeight());
            }
            return shown.size() == 2;
        });
    }

    @Test
    public void twoBannersStopTurningOnceTheMainScreenIsDestroyed() throws Exception {
        final HalfPriceAndroidClientActivity main = startSignedUp();
        await("the registration", () -> sipServer.isRegistered(OWN_NUMBER));
        long hour = System.currentTimeMillis() + 3600000L;
        sipServer.addBanner("Free calls", picture("wide.png", 80, 20), hour);
        sipServer.addBanner("Top up", picture("square.png", 40, 40), hour);
        assertTrue(sipServer.pushBanners(OWN_NUMBER));
        // A callback of main's runnable waiting on the shared handler shows that the banners have
        // started turning.
        await("the banners turning", () -> HalfPriceAndroidClientActivity.getHandler().hasCallbacks(main.getMyRunnable()));

        // the system ends the screen while the banners turn
        mainController.pause().stop().destroy();
        idle(300);
        assertFalse("no turn left for the ended screen", HalfPriceAndroidClientActivity.getHandler().hasCallbacks(main.getMyRunnable()));
    }

    @Test
    public void aLaterStartOnMyInfoShowsTheMoreMenuAfterBackWithTheBarOnItsPage() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        // My info, from the drawer's account row
        main.drawerLayout.openDrawer(Gravity.START);
        idle(500);
        UserTap.tap(main.findViewById(R.id.footer));
        idle(800);
        // The account row at the drawer's footer leads to More state 3.
        assertEquals(3, main.moreManager.state);

        // the system ends the screen while it shows My info; the user opens the app again
        mainController.pause().stop().destroy();
        // The later start goes through the launcher again; sign-up finishes at once and starts the
        // main screen.
        SignUpActivity signUp = launch(SignUpActivity.class, launcherIntent()).get();
        idle(300);
        assertTrue(signUp.isFinishing());
        // The intent sign-up started is the one the new main screen is launched with.
        mainController = launch(HalfPriceAndroidClientActivity.class, shadowOf(app).getNextStartedActivity());
        final HalfPriceAndroidClientActivity later = mainController.get();
        // The new screen has to rebuild its bar and put My info back in the fragment container
        // before the checks.
        await("My info in the More page", () -> later.findViewById(2131296448) != null
                && later.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MyInfoFragment);
        idle(500);
        View more = later.findViewById(R.id.More);
        assertTrue(isInside(later.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView(), more));
        // The bar's tab under that id is selected together with the restored page.
        assertTrue(((BottomBar) later.findViewById(2131296448)).getTabWithId(2131296454).isSelected());

        // Back: the More menu in the More page, the bar on More; Contacts shows the contacts page
        later.onBackPressed();
        idle(800);
        // The More menu's view comes from MoreManager's static holder and must sit inside the More
        // view and take touches.
        View menu = MoreManager.getMoreView().getView();
        assertTrue(isInside(menu, more) && UserTap.reachable(menu));
        BottomBar bar = (BottomBar) later.findViewById(2131296448);
        assertTrue(bar.getTabWithId(2131296454).isSelected());
        UserTap.tap(bar.getTabWithId(2131296450));
        idle(500);
        // Tapping the tab under that id leads to page 1, and the More view no longer shows.
        assertEquals(1, later.currentPage);
        assertFalse(more.isShown());
    }

    @Test
    public void aNewUsersChatterlyContactsTabOffersTheInviteAgainAfterBack() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        UserTap.tap(main.findViewById(R.id.voopee_contacts_btn));
        idle(500);
        UserTap.tap(main.findViewById(R.id.btn_add_voopee_contact));
        idle(500);
        // The invite dialog is found by its fragment tag, so the same instance is checked after it
        // is closed.
        ph.privivex.nce.contacts.dialogs.SelectContactsDialog invite = (ph.privivex.nce.contacts.dialogs.SelectContactsDialog)
                main.getSupportFragmentManager().findFragmentByTag("tellmyfriends");
        assertTrue(invite.isDialogShowing());
        // Back is sent to the dialog itself, not to the activity.
        invite.getDialog().onBackPressed();
        idle(500);
        assertFalse(invite.isDialogShowing());
        // A second tap on the same button has to show the same dialog instance again.
        UserTap.tap(main.findViewById(R.id.btn_add_voopee_contact));
        idle(500);
        assertTrue(invite.isDialogShowing());
    }

    @Test
    public void theDrawersSwitchGoesOfflineAfterItsConfirmationAndOnlineAgainAlsoAfterExitAndALaterStart() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        await("the registration", () -> sipServer.isRegistered(OWN_NUMBER) && HalfPriceService.getSipState() == SipManagerState.READY);
        SwitchCompat online = onlineSwitch(main);
        assertTrue(online.isChecked());

        // off: the confirmation's positive button hides the presence from the server, the switch
        // and its icon show offline, the registration stays
        UserTap.tap(online);
        idle(300);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        UserTap.tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        await("offline on the server", () -> "closed".equals(sipServer.getPresence(OWN_NUMBER)));
        assertFalse(online.isChecked());
        assertEquals(R.drawable.navigationview_ic_offlinestats, onlineIcon(main));
        // Going offline changes only presence; the registration stays.
        assertTrue(sipServer.isRegistered(OWN_NUMBER));

        // Exit from the drawer, then a later start from the launcher: still offline
        tapDrawerItem(main, R.id.exit);
        idle(500);
        assertTrue(main.isFinishing());
        // Exit only finishes the activity, so its lifecycle is driven to destroy before the later
        // start.
        mainController.pause().stop().destroy();
        SignUpActivity signUp = launch(SignUpActivity.class, launcherIntent()).get();
        idle(300);
        assertTrue(signUp.isFinishing());
        // As in startSignedUp, the main screen is launched with the intent that sign-up started.
        mainController = launch(HalfPriceAndroidClientActivity.class, shadowOf(app).getNextStartedActivity());
        final HalfPriceAndroidClientActivity later = mainController.get();
        await("the main screen", () -> later.findViewById(2131296448) != null && later.bottomBar != null);
        // offline, the drawer opening shows Moods (MainDrawerToggle), whose feed says so in a dialog that the user closes
        later.drawerLayout.openDrawer(Gravity.START);
        // The later screen comes up offline, so opening the drawer brings up a dialog that must be
        // closed before the switch can be tapped.
        await("the feed's offline note", () -> ShadowDialog.getLatestDialog().isShowing());
        UserTap.tap(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        // The switch is fetched again from the new screen; the earlier one belongs to the
        // destroyed activity.
        online = onlineSwitch(later);
        assertFalse(online.isChecked());
        assertEquals(R.drawable.navigationview_ic_offlinestats, onlineIcon(later));

        // on: no confirmation, the server sees the presence open, the switch and its icon online
        UserTap.tap(online);
        await("online on the server", () -> "open".equals(sipServer.getPresence(OWN_NUMBER)));
        assertTrue(online.isChecked());
        assertEquals(R.drawable.navigationview_ic_onlinestats, onlineIcon(later));
        assertTrue(sipServer.isRegistered(OWN_NUMBER));
    }

    @Test
    public void theDrawersStatusListsTheScannedNetworksAndConnectsToOneOrOpensTheWifiSettings() {
        // The Wi-Fi shadow's scan results are set before the main screen starts, so the status
        // list is built from them.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Two networks: Home, secured with WPA2 at -55 dBm, and Cafe, open, at -75 dBm.
        shadowOf(wifi).setScanResults(Arrays.asList(network("Home", -55, "[WPA2-PSK-CCMP][ESS]"), network("Cafe", -75, "[ESS]")));
        HalfPriceAndroidClientActivity main = startSignedUp();

        tapDrawerItem(main, R.id.nav_status);
        idle(500);
        MyConnectionsDialog connections = (MyConnectionsDialog) ShadowDialog.getLatestDialog();
        assertTrue(connections.isShowing());
        ListView list = connections.listView;
        // Each row's string is the SSID and its capabilities joined by ==>; the two networks come
        // first, then two fixed rows.
        assertEquals(Arrays.asList("Home==>[WPA2-PSK-CCMP][ESS]", "Cafe==>[ESS]", "Turn WiFi Off==>", "WiFi Settings...==>"), rows(list));
        assertTrue(UserTap.reachable(connections.findViewById(R.id.action_button)));

        // the open network: added and connected, the list closes
        UserTap.tapRow(list, 1);
        // The shadow keeps the last enableNetwork call as a pair; second is the boolean passed
        // with it.
        assertEquals(Boolean.TRUE, shadowOf(wifi).getLastEnabledNetwork().second);
        // WifiConfiguration keeps the SSID wrapped in double quotes, so Cafe is stored as "Cafe"
        // with the quotes.
        assertEquals("\"Cafe\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID);
        assertFalse(connections.isShowing());

        // again: the Wi-Fi settings row opens the phone's Wi-Fi settings
        shadowOf(app).clearNextStartedActivities();
        tapDrawerItem(main, R.id.nav_status);
        idle(500);
        assertTrue(connections.isShowing());
        // Row 3 is the fixed Wi-Fi settings row, the last of the four.
        UserTap.tapRow(connections.listView, 3);
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.WifiSettings", settings.getComponent().getClassName());
    }

    @Test
    public void aChangeSimMessageKeptForTheServiceReachesItWhenTheMainScreenBindsIt() throws Exception {
        // The message and its sender are stored before start, as if kept earlier for a service
        // that was not running.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_change_sim_sms", "You have changed SIM card")
                .putString("pref_change_sim_sms_address", "Voopee")
                .commit();
        startSignedUp();
        // The service's received list is private, so it is read through reflection.
        Field received = HalfPriceService.class.getDeclaredField("messageList");
        received.setAccessible(true);
        // The list must hold the sender stored in preferences, which shows the message reached the
        // service.
        await("the change-SIM message from its sender", () -> ((List<?>) received.get(serviceController.get())).contains("Voopee"));
        // Once delivered, the stored message is cleared to an empty string, so a later bind cannot
        // deliver it again.
        assertEquals("delivered once, then cleared", "", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_change_sim_sms", ""));
    }

    @Test
    public void theDrawersTasksBadgeShowsWhileSomethingIsUnread() {
        HalfPriceAndroidClientActivity main = startSignedUp();
        // The badge sits in the action view of the drawer item under that id.
        View badge = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(2131298042)
                .getActionView().findViewById(R.id.menu_badge);
        // With two unread, the badge shows when the drawer opens.
        Common.getInstance().setUnreadCount(2);
        main.drawerLayout.openDrawer(Gravity.START);
        idle(700);
        assertEquals(View.VISIBLE, badge.getVisibility());

        // The drawer is closed before the count is set to 0, so the zero is read on a fresh
        // opening.
        main.drawerLayout.closeDrawer(Gravity.START);
        idle(700);
        Common.getInstance().setUnreadCount(0);
        main.drawerLayout.openDrawer(Gravity.START);
        idle(700);
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void theMainScreenLetsGoOfTheServiceWhenItEnds() {
        startSignedUp();
        // The count before destroy is kept, so exactly one more unbound connection must appear
        // afterwards.
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        mainController.pause().stop().destroy();
        assertEquals("the main screen's binding is released", unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /** A PNG of the size, where a server keeps it; its address. */
    private String picture(String name, int width, int height) throws Exception {
        // The PNG is written to the app's cache directory with the JVM's ImageIO, and its file:
        // URI is returned.
        File file = new File(app.getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    /**
     * A signed-up user (sign-up screen 9 and account stored, permissions given) starts from the
     * launcher, which passes on to the main screen; the main screen is up once its first loading
     * has put up the bottom bar.
     */
    private HalfPriceAndroidClientActivity startSignedUp() {
        // Sign-up screen 9 with a number and IMSI stored is what the launcher activity treats as a
        // signed-up user.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("voopee_screen", 9)
                .putString("msisdn", SIM_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
        // the number chosen at sign-up, kept as sign-up keeps it
        Common.getInstance().setUserNumber(OWN_NUMBER);
        // The permissions are granted up front, so no permission screen starts over the main
        // screen.
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        startSipService();

        // Sign-up must finish during launch and start the main screen as its next activity.
        SignUpActivity signUp = launch(SignUpActivity.class, launcherIntent()).get();
        idle(300);
        assertTrue(signUp.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("sign-up passes a signed-up user on", next);
        assertEquals(HalfPriceAndroidClientActivity.class.getName(), next.getComponent().getClassName());

        mainController = launch(HalfPriceAndroidClientActivity.class, next);
        final HalfPriceAndroidClientActivity main = mainController.get();
        // The main screen counts as up once the view under that id exists and its bottomBar field
        // is set.
        await("the main screen", () -> main.findViewById(2131296448) != null && main.bottomBar != null);
        idle(300);
        // Nothing else started is queued, so no screen lies over the main screen when a test
        // begins.
        Intent over = shadowOf(app).getNextStartedActivity();
        assertNull("nothing is put over the main screen: " + over, over);
        return main;
    }

    /**
     * The phone's SIM and the SIP service, which runs when the screens bind it as Android starts
     * it on the bind, with the SIP server stand-in at a free port that knows the user.
     */
    private void startSipService() {
        // The SIM is made ready with the number, IMSI and country that sign-up and the service
        // read.
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        try {
            DatagramSocket probe = new DatagramSocket(0);
            int port = probe.getLocalPort();
            probe.close();
            SettingsProvider.sipPort = port;
            SettingsProvider.udpPort = port;
            // The registration list is rebuilt after the ports are set.
            PriorityRegList.rebuildPrioList(null);
            sipServer = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
            sipServer.addAccount(OWN_NUMBER, OWN_IMSI);
        } catch (Exception e) {
            // Checked exceptions become AssertionError, so callers need no throws clause.
            throw new AssertionError(e);
        }
        // The service is only created; Robolectric does not start it by itself.
        serviceController = Robolectric.buildService(HalfPriceService.class).create();
        // From here on, a bindService call for this component gets this binder, so the screens
        // reach the same service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                serviceController.get().onBind(new Intent()));
    }

    /**
     * Creates the activity and, unless it finished in onCreate (Android stops it there), starts,
     * resumes and shows it.
     */
    private <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        controllers.add(controller);
        // An activity that finished in onCreate is left there, as Android does not carry it
        // through start and resume.
        if (!controller.get().isFinishing()) {
            // postCreate(null) passes no saved state, as a fresh start would.
            controller.start().postCreate(null).resume().visible();
        }
        return controller;
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The package filter keeps the query to the app's own launcher activities; the first match
        // is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        assertTrue("a MAIN/LAUNCHER activity", !found.isEmpty());
        // A copy with an explicit component is returned, so the activity can be built without
        // resolving the intent again.
        return new Intent(intent).setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
    }

    /** Opens the drawer and taps its item of that id where it shows, scrolling the drawer down to it. */
    private static void tapDrawerItem(HalfPriceAndroidClientActivity main, int id) {
        main.drawerLayout.openDrawer(Gravity.START);
        idle(400);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        android.support.v7.widget.RecyclerView items = (android.support.v7.widget.RecyclerView) drawer.getChildAt(0);
        // The search starts from the top of the drawer list.
        items.scrollToPosition(0);
        String title = String.valueOf(drawer.getMenu().findItem(id).getTitle());
        // At most 20 steps of 100 px are scrolled, about 2000 px, idling 100 ms first so the list
        // lays out its rows.
        for (int scroll = 0; scroll < 20; scroll++) {
            idle(100);
            for (int i = 0; i < items.getChildCount(); i++) {
                View text = StartApp.findText(items.getChildAt(i), title);
                // Only a title that can take a touch counts; its whole row is tapped, not the text
                // view.
                if (text != null && UserTap.reachable(text)) {
                    UserTap.tap(items.getChildAt(i));
                    return;
                }
            }
            items.scrollBy(0, 100);
        }
        // Reached when no row with the title became reachable within the 20 steps.
        throw new AssertionError("no drawer item " + title + " that shows");
    }

    /** The drawer opened at its top; the online item's switch, which shows there. */
    private static SwitchCompat onlineSwitch(HalfPriceAndroidClientActivity main) {
        main.drawerLayout.openDrawer(Gravity.START);
        idle(700);
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nav_view);
        ((android.support.v7.widget.RecyclerView) drawer.getChildAt(0)).scrollToPosition(0);
        idle(300);
        SwitchCompat online = (SwitchCompat) drawer.getMenu().findItem(R.id.nav_online).getActionView();
        UserTap.assertReachable(online);
        return online;
    }

    /** The resource the drawer's online item shows as its icon. */
    private static int onlineIcon(HalfPriceAndroidClientActivity main) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // The icon's shadow tells which drawable resource it was made from, so an icon change can
        // be compared by resource id.
        return shadowOf(menu.findItem(R.id.nav_online).getIcon()).getCreatedFromResId();
    }

    private static ScanResult network(String ssid, int level, String capabilities) {
        // ScanResult's fields are public, so a result is built directly without a real scan.
        ScanResult network = new ScanResult();
        network.SSID = ssid;
        network.level = level;
        network.capabilities = capabilities;
        return network;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // String.valueOf turns each item into its string, so rows compare as text, and a null
            // item becomes "null".
            rows.add(String.valueOf(list.getItemAtPosition(i)));
        }
        return rows;
    }

    private static boolean isInside(View view, View ancestor) {
        // The view itself counts as inside; the walk stops when a parent is not a View, such as
        // the view root, or is null.
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * met may throw, so a condition can read fields through reflection or views that do not exist
     * yet.
     */
    private interface Condition {
        boolean met() throws Exception;
    }

    private static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            // The looper runs before each check, so even an already true condition lets posted
            // work run first.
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

    /**
     * Runs the main looper for about ms, letting the app's own threads work meanwhile; the main
     * screen draws a frame at each step, as a phone's display does, so what slides (the drawer) moves on.
     */
    private static void idle(long ms) {
        // do-while runs at least one step even when ms is 0 or has already passed.
        long end = System.currentTimeMillis() + ms;
        do {
            // Each step moves the looper's clock 50 ms; with the 10 ms sleep, idle(300) can take
            // up to about 30 steps, so looper time can run well ahead of ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            HalfPriceAndroidClientActivity main = HalfPriceAndroidClientActivity.getInstance();
            // A frame is drawn only while the main screen exists, is not destroyed and has a decor
            // view.
            if (main != null && !main.isDestroyed() && main.getWindow().peekDecorView() != null) {
                main.getWindow().getDecorView().draw(new android.graphics.Canvas());
            }
            try {
                // The short sleep gives the app's own threads wall-clock time between steps.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the idle early without failing.
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
