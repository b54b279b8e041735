package ph.privivex.nce.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ehorizon.com.data.data.local.StickersLocalDataSource;
import ehorizon.com.data.data.repository.StickerRepository;
import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.Constants;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;
import ph.privivex.nce.client.service.impl.NCESpeedChatServiceImpl;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;

/**
 * The world of the messages tests: a signed-up user whose phone holds what the test puts in its
 * providers (stand-ins), started from the launcher as Android starts it, with the SIP service
 * running against the SIP server stand-in; then the messages tab of the main screen. Each test
 * starts as a fresh process and stops every screen, service and stand-in it started.
 */
public final class MessagesApp {

    static final String OWN_NUMBER = "639170000001";
    static final String OWN_IMSI = "515020000000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    static final String SIM_NUMBER = "+639171234567";
    private static final long TIMEOUT = 10000;

    final Application app = RuntimeEnvironment.getApplication();
    SipServerStandIn sipServer;
    HalfPriceAndroidClientActivity main;
    private ServiceController<HalfPriceService> serviceController;
    private ActivityController<HalfPriceAndroidClientActivity> mainController;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private final List<Object> standIns = new ArrayList<>();
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    interface Condition {
        boolean met() throws Exception;
    }

    /** A fresh process and a phone with (empty) providers. */
    MessagesApp() {
        freshProcess();
        PhoneProviders.register();
        PhoneMediaProvider.register();
        // the phone's SmsManager outlives a test: what an earlier test sent is forgotten
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** The app's statics as a fresh process has them, the messages part's singletons too. */
    private static void freshProcess() {
        AppTestReset.freshProcess();
        clearStatic(NCESMSServiceImpl.class, "instance");
        clearStatic(NCEMessageServiceImpl.class, "instance");
        clearStatic(NCESmsSyncServiceImpl.class, "instance");
        clearStatic(NCESpeedChatServiceImpl.class, "instance");
        clearStatic(MessagesCache.class, "instance");
        clearStatic(RecipientCache.class, "instance");
        clearStatic(NCEMessagesImpl.class, "instance");
        clearStatic(NCEConversationsImpl.class, "instance");
        clearStatic(StickerRepository.class, "instance");
        clearStatic(StickersLocalDataSource.class, "instance");
        NCESmsSyncServiceImpl.isConversationsLoaded = false;
        // the phone's storage is where Constants (made once in this JVM) keeps the app's folders
        ShadowEnvironment.setExternalStorageDirectory(new File(Constants.voopeeRoot).getParentFile().toPath());
        SettingsProvider.DFS_URL = "http://" + SettingsProvider.HOST + ":" + SettingsProvider.DFS_PORT;
    }

    /** A stand-in the test started (stop() or close()), stopped with the app. */
    <T> T standIn(T standIn) {
        standIns.add(standIn);
        return standIn;
    }

    /** The file store stand-in (media, stickers) on a free port, where the app finds it. */
    DfsFileStoreStandIn fileStore() throws Exception {
        int port = freePort();
        SettingsProvider.DFS_URL = "http://" + SettingsProvider.HOST + ":" + port;
        DfsFileStoreStandIn store = standIn(new DfsFileStoreStandIn(SettingsProvider.HOST, port));
        store.start();
        return store;
    }

    /** The file store out of reach: nothing answers where the app looks for it. */
    void noFileStore() throws Exception {
        SettingsProvider.DFS_URL = "http://" + SettingsProvider.HOST + ":" + freePort();
    }

    private static int freePort() throws Exception {
        java.net.ServerSocket probe = new java.net.ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        return port;
    }

    /** The SIP server stand-in on a free port, which knows this user. */
    MessagesApp sipServer() throws Exception {
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        SettingsProvider.sipPort = port;
        SettingsProvider.udpPort = port;
        PriorityRegList.rebuildPrioList(null);
        sipServer = new SipServerStandIn(SettingsProvider.sipDomain, port).start();
        sipServer.addAccount(OWN_NUMBER, OWN_IMSI);
        return this;
    }

    /** Signed up, permissions given, started from the launcher until the main screen shows. */
    HalfPriceAndroidClientActivity start() throws Exception {
        return start(null);
    }

    /**
     * As {@link #start()}, or, with an intent another app handed Android, the main screen opened
     * from that intent (the screen it resolved to), as Android opens it with no screen of the app running.
     */
    HalfPriceAndroidClientActivity start(Intent from) throws Exception {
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
        shadowOf(app).grantPermissions(android.Manifest.permission.SEND_SMS, android.Manifest.permission.READ_SMS,
                android.Manifest.permission.RECEIVE_SMS, android.Manifest.permission.CAMERA,
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        if (sipServer == null) {
            sipServer();
        }
        serviceController = Robolectric.buildService(HalfPriceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                serviceController.get().onBind(new Intent()));

        Intent next = from;
        if (next == null) {
            ActivityController<SignUpActivity> signUp = Robolectric.buildActivity(SignUpActivity.class, launcherIntent()).setup();
            screens.add(signUp);
            idle(300);
            next = shadowOf(signUp.get()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            assertNotNull("sign-up passes a signed-up user on", next);
            assertEquals(HalfPriceAndroidClientActivity.class.getName(), next.getComponent().getClassName());
        }
        mainController = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, next).setup();
        main = mainController.get();
        await("the main screen", () -> main.findViewById(2131296448) != null && main.bottomBar != null);
        idle(300);
        return main;
    }

    /** Waits until the SIP service says it is registered with the SIP server stand-in. */
    void awaitRegistered() {
        await("registered", () -> Utils.isRegistered(HalfPriceService.getSipState()));
    }

    /** The messages tab of the bottom bar, tapped; waits for the conversation list. */
    MessagesThreadView messagesTab() {
        UserTap.tap(main.bottomBar.getTabWithId(2131296453));
        idle(300);
        await("the conversation list", () -> main.messagesManager != null && main.messagesManager.threadView != null
                && main.messagesManager.threadView.getRecyclerView() != null
                && main.messagesManager.threadView.getRecyclerView().getAdapter() != null);
        idle(300);
        return main.messagesManager.threadView;
    }

    /** The messages tab, then a tap on the conversation whose last message is that text. */
    SMSDetailsView openConversation(final String snippet) {
        final MessagesThreadView page = messagesTab();
        await("the conversation " + snippet + " listed", () -> row(page.getRecyclerView(), snippet) != null);
        UserTap.tap(row(page.getRecyclerView(), snippet));
        final SMSDetailsView conversation = main.messagesManager.smsDetailsView;
        await("the conversation open", () -> conversation.isAdded()
                && bubbles(conversation.smsThreadDetailsListView).contains(snippet));
        return conversation;
    }

    /**
     * The screen the app started last of that class (skipping others it started), set up as Android
     * would; it is destroyed with the app.
     */
    <T extends Activity> T openStarted(Class<T> screen) {
        Intent started = startedIntent(screen);
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        screens.add(controller);
        return controller.get();
    }

    /** The intent of the screen of that class the app started last. */
    Intent startedIntent(final Class<? extends Activity> screen) {
        final Intent[] found = new Intent[1];
        await(screen.getSimpleName() + " started", () -> {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && screen.getName().equals(intent.getComponent().getClassName())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Another screen covers the main screen: it is paused and stopped, as Android does. */
    void mainCovered() {
        mainController.pause().stop();
        idle(100);
    }

    /** Back on the main screen once the screen covering it closed. */
    void mainUncovered() {
        mainController.restart().start().resume();
        idle(300);
    }

    /**
     * The screen of that class the app started last for a result, set up as Android would; its
     * request code is kept for handing its result back ({@link #deliverResult}).
     */
    <T extends Activity> T openStartedForResult(final Class<T> screen) {
        final ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        await(screen.getSimpleName() + " started for a result", () -> {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() != null
                        && screen.getName().equals(started.intent.getComponent().getClassName())) {
                    found[0] = started;
                }
            }
            return found[0] != null;
        });
        ActivityController<T> controller = Robolectric.buildActivity(screen, found[0].intent).setup();
        screens.add(controller);
        requestCodes.put(controller.get(), found[0].requestCode);
        return controller.get();
    }

    /** Hands the result a finished screen set back to the screen that started it, as Android does. */
    void deliverResult(Activity to, Activity from) {
        shadowOf(to).callOnActivityResult(requestCodes.get(from), shadowOf(from).getResultCode(),
                shadowOf(from).getResultIntent());
        idle(300);
    }

    /** The row of a list that shows that text. */
    public static View row(RecyclerView list, String text) {
        for (View row : rows(list)) {
            if (texts(row).contains(text)) {
                return row;
            }
        }
        return null;
    }

    /** The conversation's cool bar, opened with its toggle when it is closed. */
    static void openCoolBar(SMSDetailsView conversation) {
        if (!conversation.emoticonBar.isShown()) {
            UserTap.tap(conversation.mCoolbarToggle);
            idle(300);
        }
    }

    /** The sticker bar, opened from the conversation's cool bar. */
    static StickerDialog openStickerBar(SMSDetailsView conversation) {
        openCoolBar(conversation);
        UserTap.tap(conversation.stickerBarIcon);
        final StickerDialog bar = conversation.getStickerDialog();
        await("the sticker bar", () -> bar != null && bar.isAdded() && bar.viewPager != null
                && bar.viewPager.getAdapter() != null);
        idle(300);
        return bar;
    }

    /** Taps the sticker bar's tab at that position; its page shows. */
    static void tapTab(StickerDialog bar, int position) {
        UserTap.tap(((ViewGroup) bar.tab_sticker.getChildAt(0)).getChildAt(position));
        idle(300);
    }

    /** Taps the item of a list or grid shown at that position, as a finger on it does. */
    static void tapItem(AdapterView<?> list, int position) {
        View item = list.getChildAt(position - list.getFirstVisiblePosition());
        UserTap.assertReachable(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }

    /** A view in a scrolling row or page, scrolled into sight as a finger's swipe brings it. */
    static void scrollIntoView(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        idle(300);
    }

    /** The first item a list shows, once it shows one. */
    static View firstShown(final RecyclerView list) {
        await("an item shown", () -> !rows(list).isEmpty());
        return rows(list).get(0);
    }

    /**
     * Picks a toolbar's menu item as a user does: the item shown on the toolbar is tapped; one in
     * the overflow is tapped in the menu that the overflow button opens.
     */
    void pickMenuItem(Toolbar toolbar, int id) {
        idle(1100);
        ActionMenuView bar = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                bar = (ActionMenuView) toolbar.getChildAt(i);
            }
        }
        assertNotNull("the toolbar shows a menu", bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            View child = bar.getChildAt(i);
            if (child instanceof ActionMenuItemView && ((ActionMenuItemView) child).getItemData().getItemId() == id) {
                UserTap.tap(child);
                idle(300);
                return;
            }
        }
        UserTap.tap(bar.getChildAt(bar.getChildCount() - 1));
        idle(300);
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        ListView menu = find(windows.get(windows.size() - 1), ListView.class);
        assertNotNull("the overflow menu opens", menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) instanceof MenuItem && ((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                tapItem(menu, i);
                idle(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + id + " shows");
    }

    /** Touches the row of the bottom sheet shown last whose item has this id. */
    static void tapSheetItem(int id) {
        idle(300);
        GridView sheet = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
        for (int i = 0; i < sheet.getCount(); i++) {
            if (((MenuItem) sheet.getItemAtPosition(i)).getItemId() == id) {
                UserTap.tapRow(sheet, i);
                return;
            }
        }
        throw new AssertionError("no sheet item " + id);
    }

    /** The first view of that type in a view's tree. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    void stop() {
        List<Object> started = new ArrayList<>();
        for (int i = screens.size() - 1; i >= 0; i--) {
            started.add(screens.get(i));
        }
        started.add(mainController);
        started.add(serviceController);
        started.addAll(standIns);
        started.add(sipServer);
        AppTestReset.tearDown(started.toArray());
        // the work the phone's job scheduler runs for the app (where a test switches it on)
        PhoneJobScheduler.stop();
        freshProcess();
    }

    /** The rows a list shows on the screen. */
    static List<View> rows(RecyclerView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.isShown() && row.getGlobalVisibleRect(new android.graphics.Rect())) {
                rows.add(row);
            }
        }
        return rows;
    }

    /** The texts the rows of a list show, in order. */
    static List<String> bubbles(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            collect(row, texts);
        }
        return texts;
    }

    /** The texts a view shows, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private Intent launcherIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        return new Intent(intent).setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
    }

    /**
     * Lets the main looper's clock and the app's threads run on for about that long; each window
     * draws a frame at each step, as a phone's display does, so what slides (a pager's page) moves on.
     */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (View window : new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
                    .getSystemService(Context.WINDOW_SERVICE))).getViews())) {
                if (window.isShown()) {
                    window.draw(new Canvas());
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    static void await(String what, Condition condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            idle(50);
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

    private static void clearStatic(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
