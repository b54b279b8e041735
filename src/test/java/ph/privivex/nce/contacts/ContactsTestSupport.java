package ph.privivex.nce.contacts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSyncManager;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * The world of the contacts tests, started as the program starts: a signed-up user, three
 * contacts in the phone's contacts provider (stand-in), the SIP server (stand-in) on which two of
 * them, Ann and Ben, have accounts, the SIP service running, and the launcher passing on to the
 * main screen, which opens on the contacts page.
 */
public final class ContactsTestSupport {

    public static final String OWN_NUMBER = "639170000001";
    public static final String OWN_IMSI = "515020000000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    public static final String SIM_NUMBER = "+639171234567";
    /** The contacts' numbers as the phone book holds them. */
    public static final String ANN = "09175550101";
    public static final String BEN = "09175550102";
    public static final String CORA = "09175550103";
    /** Ann's and Ben's accounts on the SIP server. */
    public static final String ANN_ACCOUNT = "639175550101";
    public static final String BEN_ACCOUNT = "639175550102";

    public static final long TIMEOUT = 12000;

    public interface Condition {
        boolean met();
    }

    private SipServerStandIn server;
    public final Map<String, Long> ids = new LinkedHashMap<String, Long>();
    private ServiceController<HalfPriceService> service;
    private ActivityController<? extends Activity> launcher;
    private ActivityController<HalfPriceAndroidClientActivity> main;
    /** The screens open, the last first: the main screen and those opened over it (UserTap.openStarted). */
    public final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    private final List<SipTestUserAgent> phones = new ArrayList<SipTestUserAgent>();

    /** Starts everything and returns the main screen once it knows which contacts use the app. */
    public HalfPriceAndroidClientActivity start() throws Exception {
        resetStatics();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("voopee_screen", 9)
                .putString("msisdn", SIM_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
        // the number chosen at sign-up, kept as sign-up keeps it
        Common.getInstance().setUserNumber(OWN_NUMBER);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CALL_LOG, android.Manifest.permission.RECORD_AUDIO);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");

        PhoneProviders.register();
        ids.put("Ann Reyes", PhoneProviders.addContact("Ann Reyes", ANN));
        ids.put("Ben Cruz", PhoneProviders.addContact("Ben Cruz", BEN));
        ids.put("Cora Diaz", PhoneProviders.addContact("Cora Diaz", CORA));

        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        server = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        server.addAccount(OWN_NUMBER, OWN_IMSI);
        server.addAccount(ANN_ACCOUNT, "515020000000002");
        server.addAccount(BEN_ACCOUNT, "515020000000003");

        // the SIP service runs when the screens bind it, as Android starts it on the bind
        service = Robolectric.buildService(HalfPriceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                service.get().onBind(new Intent()));

        final HalfPriceAndroidClientActivity activity = launch(app);
        await("the contacts page", new Condition() {
            @Override
            public boolean met() {
                return activity.peopleManager != null && activity.peopleManager.multiContactView != null
                        && activity.peopleManager.multiContactView.adapter != null
                        && activity.peopleManager.multiContactView.adapter.items.size() == 3;
            }
        });
        // Android runs the contacts sync that the main screen asked for under the app's account
        await("the SIP registration", new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == SipManagerState.READY;
            }
        });
        if (!PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, TIMEOUT)) {
            throw new AssertionError("no contacts sync under the app's account");
        }
        await("the presence of the contacts", new Condition() {
            @Override
            public boolean met() {
                return ContactManager.getInstance().voopeeContactsById.size() == 2;
            }
        });
        idle(300);
        return activity;
    }

    /** Stops what start() started. */
    public void stop() {
        AppTestReset.tearDown(screens, launcher, main, service, phones, server);
        PhoneJobScheduler.stop();
        try {
            resetStatics();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A later start: the system ends the main screen, and the user opens the app again from the launcher. */
    public HalfPriceAndroidClientActivity startAgain() throws Exception {
        main.pause().stop().destroy();
        launcher.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        final HalfPriceAndroidClientActivity activity = launch(app);
        await("the main screen", new Condition() {
            @Override
            public boolean met() {
                return activity.bottomBar != null;
            }
        });
        idle(300);
        return activity;
    }

    /** The user opens the app from the launcher, which opens the main screen. */
    private HalfPriceAndroidClientActivity launch(Application app) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        launcher = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launch)
                .setup();
        idle(300);
        main = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        screens.add(0, main);
        return main.get();
    }

    /** Android hands an intent that resolves to the running main screen (single task) to it. */
    public void deliver(Intent intent) {
        main.newIntent(intent);
    }

    /** The user goes to another app (the main screen stops), which does what it does, and comes back. */
    public void leaveAndReturn(Runnable meanwhile) {
        main.pause().stop();
        meanwhile.run();
        main.restart().resume();
        idle(300);
    }

    /** The app of another user, registered on the SIP server with the account. */
    public SipTestUserAgent phoneOf(String account) throws Exception {
        SipTestUserAgent phone = new SipTestUserAgent(account, SettingsProvider.sipDomain, SettingsProvider.sipDomain,
                SettingsProvider.sipPort);
        phones.add(phone);
        if (phone.register(3600) != 200) {
            throw new AssertionError(account + " could not register");
        }
        return phone;
    }

    /** Android runs the app's services of the type that the app started meanwhile. */
    public static void runStartedServices(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
        }
    }

    /** State an earlier test of this JVM may have left in the app's static fields. */
    private static void resetStatics() throws Exception {
        AppTestReset.freshProcess();
        ContactManager.resetSync();
        NCEPresenceSync.lastPresence = "";
        NCEPresenceSync.pendingPresences.clear();
        NCEPresenceSync.pendingSubscribeFlags.clear();
        HalfPriceService.contactsChanged = false;
        RecentsDialog.needsPermissionRecheck = false;
        RecentsDialog.contactsChanged = false;
        MultiContactView_.setFilterType(0);
    }

    /** A row of the contacts list as the list shows it. */
    public static final class Row {
        public final String name;
        public final boolean marked;
        public final boolean favourite;
        public final View view;

        Row(String name, boolean marked, boolean favourite, View view) {
            this.name = name;
            this.marked = marked;
            this.favourite = favourite;
            this.view = view;
        }
    }

    /** The rows the contacts list shows on the screen, by name (the favourites strip at the top left out). */
    public static Map<String, Row> rows(HalfPriceAndroidClientActivity activity) {
        idle(100);
        RecyclerView list = activity.peopleManager.multiContactView.contactsListView;
        Map<String, Row> rows = new LinkedHashMap<String, Row>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView name = (TextView) child.findViewById(R.id.contact_list_count);
            if (name == null || !name.isShown() || !name.getGlobalVisibleRect(new Rect())) {
                continue;
            }
            View mark = child.findViewById(R.id.my_contact_sync_icon);
            View star = child.findViewById(R.id.contact_list_favorite);
            rows.put(name.getText().toString(), new Row(name.getText().toString(),
                    mark.getVisibility() == View.VISIBLE, star.getVisibility() == View.VISIBLE, child));
        }
        return rows;
    }

    /**
     * The contact's row, the list dragged from its top down until the row shows (the favourites
     * strip above the rows can push a row below the screen); null if it shows nowhere.
     */
    public static Row row(HalfPriceAndroidClientActivity activity, String name) {
        RecyclerView list = activity.peopleManager.multiContactView.contactsListView;
        list.scrollBy(0, -100000);
        for (int i = 0; i < 20 && !rows(activity).containsKey(name) && list.canScrollVertically(1); i++) {
            list.scrollBy(0, 100);
        }
        return rows(activity).get(name);
    }

    /** Taps the contact's row on the contacts page and waits for its profile. */
    public static ContactsProfileView openProfile(final HalfPriceAndroidClientActivity activity, String name) {
        UserTap.tap(row(activity, name).view.findViewById(R.id.contact_list_container));
        return openedProfile(activity, name);
    }

    /** Waits for the contact's profile, which a tap opened. */
    public static ContactsProfileView openedProfile(final HalfPriceAndroidClientActivity activity, final String name) {
        await(name + "'s profile", new Condition() {
            @Override
            public boolean met() {
                ContactsProfileView profile = activity.peopleManager.contactsProfileView;
                return profile != null && profile.isAdded() && profile.cardAdapter != null
                        && profile.cardAdapter.getCount() > 0 && name.equals(String.valueOf(profile.displayName));
            }
        });
        return activity.peopleManager.contactsProfileView;
    }

    /** Message on the contact's profile: the card sender opens with the card, and the profile is gone. */
    public static void messageFromTheProfile(final HalfPriceAndroidClientActivity activity, String name) {
        final ContactsProfileView profile = openProfile(activity, name);
        tapMenuItem((android.support.v7.widget.Toolbar) profile.getView().findViewById(R.id.contact_card_toolbar), R.id.message);
        await("the card sender, the profile closed", new Condition() {
            @Override
            public boolean met() {
                return activity.currentPage == 3 && activity.messagesManager.recipientSelection != null
                        && activity.messagesManager.recipientSelection.isAdded() && !profile.isAdded();
            }
        });
        idle(1000);
    }

    /** A tap on the Contacts tab lists that many contacts, and a tap on the named one opens its profile. */
    public static void contactsTabListsAndOpens(final HalfPriceAndroidClientActivity activity, final int count, String name) {
        UserTap.tap(activity.bottomBar.getTabWithId(2131296450));
        await("the contacts listed", new Condition() {
            @Override
            public boolean met() {
                return rows(activity).size() == count;
            }
        });
        if (!name.equals(String.valueOf(openProfile(activity, name).displayName))) {
            throw new AssertionError("not " + name + "'s profile");
        }
    }

    /**
     * Taps the toolbar's item of that id as it shows: on the toolbar, or else in the menu that the
     * overflow button opens (the row of its title).
     */
    public static void tapMenuItem(android.support.v7.widget.Toolbar toolbar, int id) {
        idle(300);
        String title = String.valueOf(toolbar.getMenu().findItem(id).getTitle());
        android.support.v7.widget.ActionMenuView menu = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.support.v7.widget.ActionMenuView) {
                menu = (android.support.v7.widget.ActionMenuView) toolbar.getChildAt(i);
            }
        }
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (item instanceof android.support.v7.view.menu.ActionMenuItemView
                    && ((android.support.v7.view.menu.ActionMenuItemView) item).getItemData().getItemId() == id) {
                UserTap.tap(item);
                idle(300);
                return;
            }
        }
        UserTap.tap(menu.getChildAt(menu.getChildCount() - 1));
        idle(300);
        List<View> windows = ((org.robolectric.shadows.ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
                toolbar.getContext().getSystemService(android.content.Context.WINDOW_SERVICE))).getViews();
        android.widget.ListView rows = (android.widget.ListView) find(windows.get(windows.size() - 1), android.widget.ListView.class, null);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (find(rows.getChildAt(i), TextView.class, title) != null) {
                UserTap.tapRow(rows, rows.getFirstVisiblePosition() + i);
                return;
            }
        }
        throw new AssertionError("no item " + title + " in the menu");
    }

    /** The first view of that type (with that text, when given) that shows under the view. */
    static View find(View view, Class<?> type, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (type.isInstance(view) && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Runs the main looper for about ms, letting the app's own threads work meanwhile; the main
     * screen draws a frame at each step, as a phone's display does, so what slides (the contact
     * sheet's panel) moves on.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            HalfPriceAndroidClientActivity main = HalfPriceAndroidClientActivity.getInstance();
            if (main != null && !main.isDestroyed() && main.getWindow().peekDecorView() != null) {
                main.getWindow().getDecorView().draw(new Canvas());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.met()) {
                return;
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
