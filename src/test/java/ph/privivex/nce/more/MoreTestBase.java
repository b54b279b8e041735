package ph.privivex.nce.more;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.background.TopUpPopUpMaterialDialog;
import ph.privivex.nce.database.AppStatistics;
import ph.privivex.nce.more.dialogs.AmountDialog;
import ph.privivex.nce.more.dialogs.CreditCardDialog;
import ph.privivex.nce.more.dialogs.TransferRecipientDialog;
import ph.privivex.nce.more.minimize.WhenImInMyCountryViewTemp;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.account.AccountWebServiceStandIn;
import ph.privivex.nce.stubs.billing.BillingStandIn;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.presence.PresenceStandIn;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.topup.CreditCardView;
import ph.privivex.nce.topup.VoucherView;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.webservice.MyInfo;

/**
 * The More page of a signed-up user: the SIP server stand-in (with the user, OWN_NUMBER, and a
 * friend, OTHER_NUMBER, who is also a contact), the billing, account and synchronize web service
 * stand-ins at the ports SettingsProvider names, the SIP service registered, and the main screen up.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class MoreTestBase {
    public static final String OWN_NUMBER = "639170000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    public static final String SIM_NUMBER = "+639171234567";
    public static final String OWN_IMSI = "515020000000001";
    public static final String OTHER_NUMBER = "639170000002";
    protected static final long TIMEOUT = 10000;

    protected SipServerStandIn server;
    protected BillingStandIn billing;
    protected AccountWebServiceStandIn account;
    protected PresenceStandIn presence;
    protected ServiceController<HalfPriceService> serviceController;
    protected ActivityController<HalfPriceAndroidClientActivity> activityController;
    private ActivityController<Activity> launcher;
    protected HalfPriceAndroidClientActivity activity;
    protected Context context;
    private Set<Thread> threadsBefore;
    /** Every screen the test started, the last first, ended in the teardown when still up. */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void startMorePage() throws Exception {
        // a new install's usage counts (the JVM keeps an earlier test's in AppStatistics), before
        // the Application starts (lazily, at the first getApplication) and records its launch
        for (Field count : AppStatistics.class.getDeclaredFields()) {
            if (count.getType() == Integer.class) {
                setStatic(AppStatistics.class, count.getName(), 0);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        context = app;
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        resetStatics();

        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        server = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        server.addAccount(OWN_NUMBER, OWN_IMSI);
        server.addAccount(OTHER_NUMBER, "515020000000002");
        billing = new BillingStandIn(SettingsProvider.HOST, SettingsProvider.WEBSERVICE_PORT, server).start();
        account = new AccountWebServiceStandIn(SettingsProvider.HOST, SettingsProvider.ACCOUNT_WS_PORT).start();
        // it knows the user by the phone's own number, as it learns the sign-up service's accounts
        presence = new PresenceStandIn(SettingsProvider.HOST, SettingsProvider.PRESENCE_WS_PORT).start();
        presence.addAccount(SIM_NUMBER);

        PhoneProviders.register();
        PhoneMediaProvider.register();
        PhoneProviders.addContact("Ben Reyes", OTHER_NUMBER);
        beforeStart();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putInt("voopee_screen", 9)
                .putString("msisdn", SIM_NUMBER)
                .putString("phone_number", SIM_NUMBER)
                .putString("imsi", OWN_IMSI)
                .commit();
        // the number chosen at sign-up, kept as sign-up keeps it
        Common.getInstance().setUserNumber(OWN_NUMBER);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.INTERNET);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        startApp();
    }

    /** The SIP service started and registered, then the main screen from the launcher. */
    private void startApp() {
        Application app = RuntimeEnvironment.getApplication();
        // a fresh process: the main screen shows its splash while the first loading runs
        VoopeeApplication.hasPendingSync = true;
        VoopeeApplication.messageSyncEnabled = true;
        VoopeeApplication.initialLoadingStep = 3;
        // the SIP service runs, and is the one a bind reaches
        serviceController = Robolectric.buildService(HalfPriceService.class, new Intent()).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                serviceController.get().onBind(new Intent()));
        await("registered", new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == SipManagerState.READY;
            }
        });
        startMainScreen();
    }

    /** What the phone holds before the app starts, beyond the contact. */
    protected void beforeStart() {
    }

    /** The details sign-up left: Ana Cruz's name and e-mail, in the settings, in My info and with the server. */
    protected void signedUpAsAna() {
        server.getAccount(OWN_NUMBER).settings.put("SET_MANDATORY_DATA",
                "{\"firstName\":\"Ana\",\"lastName\":\"Cruz\",\"email\":\"ana@example.com\"}");
        Prefs.putString2("FNAME", "Ana");
        Prefs.putString2("LNAME", "Cruz");
        Prefs.putString2("EMAIL", "ana@example.com");
        MyInfo signedUp = new MyInfo();
        signedUp.setmFname("Ana");
        signedUp.setmLname("Cruz");
        signedUp.setmEmail("ana@example.com");
        Common.getInstance().saveMyInfo(signedUp);
    }

    /** Drops what the app asked Android to start so far. */
    protected void forgetStartedScreens() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // dropped
        }
    }

    /**
     * What the app started for the main screen (singleTask, on top), such as the SIP service's
     * answers, reaches it through onNewIntent, as Android hands it on; the rest is dropped.
     */
    protected void handOnToTheMainScreen() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null
                    && HalfPriceAndroidClientActivity.class.getName().equals(started.getComponent().getClassName())) {
                activityController.pause().newIntent(started).resume();
            }
        }
    }

    /** A screen the test opens itself, ended with the others after the test. */
    protected <T extends Activity> ActivityController<T> screen(ActivityController<T> controller) {
        screens.add(0, controller);
        return controller;
    }

    /** The screen of that class that the app started last, opened over the screens open as Android opens it. */
    protected <T extends Activity> T openStarted(Class<T> screen) {
        return UserTap.openStarted(screens, screen);
    }

    /** Started from the launcher, as Android starts the app; sign-up passes a signed-up user on. */
    private void startMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        launch = new Intent(launch).setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        launcher = Robolectric.buildActivity(launcherClass(found.get(0).activityInfo.name), launch);
        screens.add(0, launcher);
        launcher.setup();
        idleFor(300);
        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null || !HalfPriceAndroidClientActivity.class.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("the launcher does not open the main screen: " + next);
        }
        activityController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, next);
        screens.add(0, activityController);
        activityController.setup();
        activity = activityController.get();
        await("main screen", new Condition() {
            @Override
            public boolean met() {
                return activity.moreManager != null;
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static Class<Activity> launcherClass(String name) {
        try {
            return (Class<Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopMorePage() throws Exception {
        List<Throwable> failures = new ArrayList<Throwable>();
        endApp(failures);
        // the stand-ins, so that requests still out fail at once
        for (Runnable stop : new Runnable[] {new Runnable() {
            public void run() {
                if (account != null) {
                    account.stop();
                }
            }
        }, new Runnable() {
            public void run() {
                if (presence != null) {
                    presence.stop();
                }
            }
        }, new Runnable() {
            public void run() {
                if (billing != null) {
                    billing.stop();
                }
            }
        }, new Runnable() {
            public void run() {
                if (server != null) {
                    server.stop();
                }
            }
        }}) {
            try {
                stop.run();
            } catch (RuntimeException e) {
                failures.add(e);
            }
        }
        settle(failures);
        report(failures);
    }

    /**
     * The app ends and starts again as a new process would: its screens and service end, its
     * statics are a fresh process's, and it registers and opens the main screen again. The phone
     * (settings, database files) and the stand-ins keep what they hold.
     */
    protected void restartApp() throws Exception {
        List<Throwable> failures = new ArrayList<Throwable>();
        endApp(failures);
        settle(failures);
        report(failures);
        startApp();
    }

    /** Ends the screens and the service as Android ends them, and the SIP stack. */
    private void endApp(List<Throwable> failures) {
        for (ActivityController<?> screen : screens) {
            if (!screen.get().isDestroyed()) {
                try {
                    screen.pause().stop().destroy();
                } catch (RuntimeException e) {
                    failures.add(e);
                }
            }
        }
        if (serviceController != null) {
            try {
                serviceController.destroy();
            } catch (RuntimeException e) {
                failures.add(e);
            }
            serviceController = null;
        }
        try {
            if (SipManager.getInstance() != null) {
                SipManager.getInstance().close();
            }
        } catch (RuntimeException e) {
            failures.add(e);
        }
        // the work the phone's job scheduler runs for the app (where a test switches it on)
        PhoneJobScheduler.stop();
    }

    /** Waits for the app's threads to end, then puts the statics back as a fresh process has them. */
    private void settle(List<Throwable> failures) throws Exception {
        List<Thread> left = awaitAppThreadsEnded();
        resetStatics();
        if (!left.isEmpty()) {
            failures.add(new AssertionError("app threads still running after the test: " + left));
        }
    }

    private static void report(List<Throwable> failures) {
        if (failures.isEmpty()) {
            return;
        }
        for (Throwable failure : failures) {
            failure.printStackTrace();
        }
        if (failures.get(0) instanceof Error) {
            throw (Error) failures.get(0);
        }
        throw new AssertionError("teardown", failures.get(0));
    }

    /** What a fresh process holds in the statics the More page and the SIP service share. */
    private static void resetStatics() throws Exception {
        AppTestReset.freshProcess();
        for (String timer : new String[] {"balanceTimer", "timeoutTimer"}) {
            setStatic(MoreManager.class, timer, null);
        }
        setStatic(CreditCardView.class, "countDownTimer", null);
        CreditCardView.activeDialog = null;
        setStatic(CreditCardDialog.class, "countDownTimer", null);
        setStatic(CreditCardDialog.class, "cardOption", 0);
        for (String text : new String[] {"firstName", "lastName", "cardRef", "selectedAmount", "email", "extraInfo"}) {
            setStatic(CreditCardDialog.class, text, "");
        }
        setStatic(TransferView.class, "instance", null);
        setStatic(TransferView.class, "transferTimer", null);
        TransferView.progressDialog = null;
        CallForwardingView.isCallForwardingNumberError = false;
        setStatic(HelpAndTutorialsView.class, "scrollPosition", 0);
        NewsActivity.savedScrollPosition = 0;
        setStatic(NewsActivity.class, "selectedIndex", 0);
        VoucherView.voucherCode = null;
        setStatic(TransferRecipientDialog.class, "instance", null);
        setStatic(TransferRecipientDialog.class, "activity", null);
        setStatic(AmountDialog.class, "instance", null);
        setStatic(MoreManager.class, "moreView", null);
        MoreManager.activity = null;
        MoreManager.swUpdateBadge = false;
        MoreView.resetMenuIndex();
        MyInfoFragment.isPickingPhoto = false;
        MyInfoFragment.isPhotoDeletePending = false;
        MyInfoFragment.isPhotoChanged = false;
        MyInfoFragment.hasPendingChanges = false;
        MyInfoFragment.isDefaultPhoto = true;
        MyInfoFragment.pendingCount = 0;
        setStatic(MyInfoEdit.class, "instance", null);
        MyInfoEdit.saved = false;
        setStatic(TopUpManagerFragment.class, "balanceNotLoaded", true);
        setStatic(TopUpManagerFragment.class, "lastTopUpUrl", "");
        TopUpPopUpMaterialDialog.closed = false;
        GreetingVoicemailFragment.restoreSettings = false;
        WhenImInMyCountryViewTemp.sReloadRequired = false;
        GreetingsManager.greetingType = GreetingsManager.TYPE_UPLOAD;
        GreetingsManager.greetings.clear();
        GreetingsManager.pendingRequests.clear();
        GreetingsManager.uploadQueue.clear();
        GreetingsManager.sendingGreetings.clear();
    }

    /** Sets a static field; a timer it held is cancelled first. */
    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof android.os.CountDownTimer) {
            ((android.os.CountDownTimer) field.get(null)).cancel();
        }
        field.set(null, value);
    }

    /**
     * Waits a few seconds for the threads the test started that still run the app's code (a
     * request, a load, a registration) to end, and interrupts what is left; returns what is left.
     */
    private List<Thread> awaitAppThreadsEnded() {
        long start = System.currentTimeMillis();
        long end = start + 5000;
        boolean interrupted = false;
        List<Thread> waitedFor = new ArrayList<Thread>();
        while (true) {
            List<Thread> busy = appThreads();
            if (busy.isEmpty()) {
                if (System.currentTimeMillis() - start > 1000) {
                    System.err.println("waited " + (System.currentTimeMillis() - start) + " ms for " + waitedFor);
                }
                return busy;
            }
            for (Thread thread : busy) {
                if (!waitedFor.contains(thread)) {
                    waitedFor.add(thread);
                }
            }
            if (System.currentTimeMillis() > end) {
                if (interrupted) {
                    return busy;
                }
                for (Thread thread : busy) {
                    thread.interrupt();
                }
                interrupted = true;
                end = System.currentTimeMillis() + 1000;
            }
            // what they hand to the main thread is run, as Android would
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return busy;
            }
        }
    }

    private List<Thread> appThreads() {
        List<Thread> busy = new ArrayList<Thread>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            if (thread == Thread.currentThread() || !thread.isAlive() || threadsBefore.contains(thread)) {
                continue;
            }
            for (StackTraceElement frame : entry.getValue()) {
                if (frame.getClassName().startsWith("ph.privivex.")
                        && !frame.getClassName().startsWith("ph.privivex.nce.stubs.")) {
                    busy.add(thread);
                    break;
                }
            }
        }
        return busy;
    }

    protected MoreManager more() {
        return activity.moreManager;
    }

    /**
     * The More menu: the More tab of the bottom bar tapped where it shows (a More page hides the
     * bar), and back pressed while a page of the menu shows.
     */
    protected MoreView moreMenu() {
        View moreTab = activity.bottomBar.getTabWithId(2131296454);
        if (UserTap.reachable(moreTab)) {
            UserTap.tap(moreTab);
            idleFor(150);
        }
        for (int i = 0; i < 4 && (more().state != 1 || MoreManager.getMoreView() == null || !MoreManager.getMoreView().isVisible()); i++) {
            activity.onBackPressed();
            idleFor(150);
        }
        return MoreManager.getMoreView();
    }

    /**
     * A row of the More menu, scrolled to and tapped as the list shows it: position 0 is the header
     * (its picture opens my info), the others the rows of the menu.
     */
    protected void tapMoreItem(int position) {
        RecyclerView list = (RecyclerView) moreMenu().getView().findViewById(R.id.more_list);
        list.scrollToPosition(position);
        idleFor(150);
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(position);
        if (row == null) {
            throw new AssertionError("no row " + position + " in the More menu (state " + more().state + ")");
        }
        UserTap.tap(position == 0 ? row.itemView.findViewById(R.id.profilePic) : row.itemView);
        idleFor(300);
    }

    /** The view scrolled into the screen, as a user's drag of the page under it does, then tapped. */
    protected static void scrollToAndTap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idleFor(150);
        UserTap.tap(view);
    }

    /**
     * The toolbar's item of that id tapped where it shows, on the bar or in the menu its overflow
     * button opens, a second after the tap before it (the main screen ignores a quicker one).
     */
    protected static void tapToolbarItem(Toolbar bar, int id) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View onBar = first(bar, view -> view instanceof ActionMenuItemView && view.isShown()
                && ((ActionMenuItemView) view).getItemData().getItemId() == id);
        if (onBar != null) {
            UserTap.tap(onBar);
            idleFor(300);
            return;
        }
        MenuItem item = bar.getMenu().findItem(id);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("no item " + id + " on the toolbar");
        }
        String title = String.valueOf(item.getTitle());
        UserTap.tap(first(bar, view -> view.isShown() && "More options".contentEquals(String.valueOf(view.getContentDescription()))));
        idleFor(300);
        ListView items = null;
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(bar.getContext().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            View found = first(window, view -> view instanceof ListView && view.isShown() && IntStream.range(0, ((ListView) view).getCount())
                    .anyMatch(i -> title.equals(String.valueOf(((ListView) view).getItemAtPosition(i)))));
            items = found != null ? (ListView) found : items;
        }
        if (items == null) {
            throw new AssertionError("the overflow menu does not show " + title);
        }
        int row = 0;
        while (!title.equals(String.valueOf(items.getItemAtPosition(row)))) {
            row++;
        }
        UserTap.tapRow(items, row);
        idleFor(300);
    }

    /** The view in a view that holds the text and is shown, or null. */
    protected static View shownText(View in, String text) {
        return first(in, view -> view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()));
    }

    /** The first view in a view (itself included) that matches, or null. */
    protected static View first(View in, Predicate<View> match) {
        if (match.test(in)) {
            return in;
        }
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            View found = first(((ViewGroup) in).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Whether the view shows on the screen as drawn (native graphics): where it lies in the window,
     * the screen's picture is another without it, so it is not covered by what is drawn over it.
     */
    protected static boolean shows(View view) {
        Rect at = new Rect();
        if (!view.isShown() || !view.getGlobalVisibleRect(at) || at.isEmpty()) {
            return false;
        }
        View screen = view.getRootView();
        Bitmap with = picture(screen, at);
        float alpha = view.getAlpha();
        view.setAlpha(0f);
        Bitmap without = picture(screen, at);
        view.setAlpha(alpha);
        return !with.sameAs(without);
    }

    private static Bitmap picture(View screen, Rect at) {
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        return Bitmap.createBitmap(picture, at.left, at.top, at.width(), at.height());
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    public static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            idleFor(50);
            try {
                if (condition.met()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
        }
        throw new AssertionError("timed out waiting for " + what + (last != null ? " (" + last + ")" : ""));
    }

    /** Lets the main looper run what is queued. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets the main looper's clock and the app's threads run on for about that long; the main screen
     * is drawn at each step, as the display does (what slides, such as the drawer, moves on).
     */
    public static void idleFor(long ms) {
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
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
