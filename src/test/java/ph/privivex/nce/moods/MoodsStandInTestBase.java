package ph.privivex.nce.moods;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.moods.presenter.MoodsPostPresenter;
import ph.privivex.nce.moods.service.MoodsService;
import ph.privivex.nce.sip.PriorityRegList;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.moods.MoodsServerStandIn;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.webservice.MyInfo;

/**
 * Starts the Moods service and file store stand-ins where SettingsProvider points the app, with a
 * signed-up, registered account (OWN_NUMBER) and two other users (OTHER_NUMBER, THIRD_NUMBER) who
 * use the service from their phones. openMoodsTab starts the app itself and taps its Moods tab,
 * on a phone-sized screen.
 */
@Config(qualifiers = "w360dp-h640dp")
public abstract class MoodsStandInTestBase {
    protected static final String OWN_NUMBER = "639170000001";
    /** The SIM's own number, as sign-up keeps it; the servers know the user by OWN_NUMBER. */
    protected static final String SIM_NUMBER = "+639171234567";
    protected static final String OTHER_NUMBER = "639170000002";
    protected static final String THIRD_NUMBER = "639170000003";
    protected static final String OWN_IMSI = "515020000000001";
    protected static final long TIMEOUT = 10000;

    protected MoodsServerStandIn moods;
    protected DfsFileStoreStandIn dfs;
    protected Context context;
    protected HalfPriceAndroidClientActivity main;
    /** The screens the test started, the last first. */
    protected final List<ActivityController<?>> screens = new ArrayList<>();
    private ServiceController<HalfPriceService> service;
    private SipServerStandIn sipServer;

    @Before
    public void startStandIns() throws Exception {
        moods = new MoodsServerStandIn(SettingsProvider.HOST, SettingsProvider.MOODS_HTTP_PORT);
        moods.start();
        dfs = new DfsFileStoreStandIn(SettingsProvider.HOST, SettingsProvider.DFS_PORT);
        dfs.start();
        SettingsProvider.DFS_URL = "http://" + SettingsProvider.HOST + ":" + SettingsProvider.DFS_PORT;
        moods.putProfile(OWN_NUMBER, "Ana", "Cruz", null);
        moods.putProfile(OTHER_NUMBER, "Ben", "Reyes", null);
        moods.putProfile(THIRD_NUMBER, "Cora", "Diaz", null);

        context = RuntimeEnvironment.getApplication();
        // the settings singleton an earlier test of this JVM may have left, holding its application
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        common.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("msisdn", SIM_NUMBER)
                .putInt("voopee_screen", 9)
                .putInt("service_status", 1)
                .putInt("connection_type", 1)
                .putString("imsi", OWN_IMSI)
                .commit();
        // the number chosen at sign-up, kept as sign-up keeps it
        Common.getInstance().setUserNumber(OWN_NUMBER);
        // the SIP service registers, as on the phone, before Moods is used
        startSipService();
        await("registered", () -> HalfPriceService.getSipState() == SipManagerState.READY);
    }

    @After
    public void stopStandIns() throws Exception {
        AppTestReset.tearDown(screens, service, sipServer, moods, dfs);
    }

    /**
     * The app started as Android starts it (launcher, SIP service registered with the SIP server
     * stand-in), then the Moods tab tapped; returns once the feed has answered.
     */
    protected HalfPriceAndroidClientActivity openMoodsTab() throws Exception {
        AppTestReset.tearDown(service, sipServer);
        Application app = RuntimeEnvironment.getApplication();
        // the name as sign-up left it
        MyInfo signedUp = new MyInfo();
        signedUp.setmFname("Ana");
        signedUp.setmLname("Cruz");
        Common.getInstance().setMyInfo(signedUp);
        shadowOf(app).grantPermissions(PermissionUtils.PHONE_CONTACTS_STORAGE_PERMISSIONS);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(SIM_NUMBER);
        telephony.setSubscriberId(OWN_IMSI);
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        PhoneProviders.register();
        PhoneMediaProvider.register();
        beforeStart();
        startSipService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name;
        launch.setComponent(new ComponentName(app, launcher));
        screens.add(Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup());
        Intent next = started(HalfPriceAndroidClientActivity.class);
        ActivityController<HalfPriceAndroidClientActivity> controller = Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, next);
        screens.add(0, controller);
        main = controller.setup().get();
        await("registered", () -> HalfPriceService.getSipState() == SipManagerState.READY && main.bottomBar != null);
        tap(main.bottomBar.getTabWithId(R.id.id_2131296452));
        await("the feed", () -> main.moodsManager.view != null && main.moodsManager.view.postsAdapter != null);
        return main;
    }

    /** The Moods page's Group button tapped, then the group of that name in its list, until its wall shows. */
    protected void openGroupWall(String name) throws Exception {
        tap(main.findViewById(R.id.btnGroup));
        await("the groups", () -> find(main.findViewById(R.id.group_list), name) != null);
        tap(find(main.findViewById(R.id.group_list), name));
        await("the group wall", () -> main.findViewById(R.id.voopee_group_wall_list) != null);
    }

    /** The SIP server stand-in, which knows this user, and the SIP service as Android runs it. */
    private void startSipService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DatagramSocket probe = new DatagramSocket(0);
        SettingsProvider.sipPort = SettingsProvider.udpPort = probe.getLocalPort();
        probe.close();
        PriorityRegList.rebuildPrioList(null);
        sipServer = new SipServerStandIn(SettingsProvider.sipDomain, SettingsProvider.sipPort).start();
        sipServer.addAccount(OWN_NUMBER, OWN_IMSI);
        service = Robolectric.buildService(HalfPriceService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HalfPriceService.class),
                service.get().onBind(new Intent()));
    }

    /** What a test puts on the phone (its contacts) before the app starts. */
    protected void beforeStart() {
    }

    /** The intent of the last screen of that class the app asked Android to start. */
    protected Intent started(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        await(screen.getSimpleName() + " started", () -> {
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The texts that show in a view and its children: laid out, within the window. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && onScreen(view)) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** The first view in a view that shows the text, or null. */
    protected static View find(View in, String text) {
        if (in instanceof TextView && onScreen(in) && ((TextView) in).getText().toString().equals(text)) {
            return in;
        }
        for (int i = 0; in instanceof ViewGroup && i < ((ViewGroup) in).getChildCount(); i++) {
            View found = find(((ViewGroup) in).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The row of a list that shows the text. */
    protected static View row(View list, String text) {
        View view = find(list, text);
        while (view.getParent() != list) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The window on top: the screen, or a dialog or menu over it. */
    protected static View topWindow() {
        List<View> views = windows();
        return views.get(views.size() - 1);
    }

    private static List<View> windows() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
    }

    /** Where a view shows within its window (clipped by its parents), or null when it does not show. */
    private static Rect shown(View view) {
        Rect shown = new Rect();
        return view != null && view.isShown() && view.getGlobalVisibleRect(shown) && shown.height() > 0 ? shown : null;
    }

    private static boolean onScreen(View view) {
        return shown(view) != null;
    }

    /** A finger drags a view's content up by the distance, as to scroll a list down. */
    protected static void dragUp(View view, int distance) throws Exception {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() - 5;
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + i * 50, MotionEvent.ACTION_MOVE, x, y - distance * i / 20f, 0));
        }
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time + 1100, MotionEvent.ACTION_UP, x, y - distance, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * A finger pulls the list (or the empty state in its place) down and lets go, in the pull
     * container around it. Robolectric draws no frames, so the spinner's animation end, which a
     * drawn frame tells its view, is told here.
     */
    protected static void pullDown(View list) throws Exception {
        View root = list.getRootView();
        int[] at = new int[2];
        list.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        int x = at[0] + list.getWidth() / 2;
        int y = at[1] + 10;
        root.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 20, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(time, time + 220, MotionEvent.ACTION_UP, x, y + 400, 0));
        View container = list;
        while (!(container instanceof SwipeRefreshLayout)) {
            assertTrue("a pull container around " + list, container.getParent() instanceof View);
            container = (View) container.getParent();
        }
        ViewGroup swipe = (ViewGroup) container;
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            if (swipe.getChildAt(i) instanceof ImageView) {
                animationEnd.invoke(swipe.getChildAt(i));
            }
        }
    }

    /** A tap on a toolbar's overflow button, then on the item of its menu with that title. */
    protected static void tapMenuItem(Toolbar toolbar, String title) throws Exception {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ActionMenuView) {
                ActionMenuView menu = (ActionMenuView) toolbar.getChildAt(i);
                tap(menu.getChildAt(menu.getChildCount() - 1));
            }
        }
        tap(find(topWindow(), title));
    }

    /**
     * A finger taps the middle of a view that shows with a size inside its window (UserTap's check),
     * a second after the last tap.
     */
    protected static void tap(View view) throws Exception {
        press(view, 50);
    }

    /** A finger holds the middle of a view that shows (UserTap's check) until it counts as a long press. */
    protected static void longPress(View view) throws Exception {
        press(view, 1000);
    }

    /** A finger taps the middle of that part of a text that shows (UserTap's check), as a link in it is tapped. */
    protected static void tapText(TextView view, String part) throws Exception {
        press(view, part, 50);
    }

    private static void press(View view, long millis) throws Exception {
        press(view, null, millis);
    }

    private static void press(View view, String part, long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        UserTap.assertReachable(view);
        Rect shown = shown(view);
        float x = shown.exactCenterX();
        float y = shown.exactCenterY();
        if (part != null) {
            TextView text = (TextView) view;
            Layout layout = text.getLayout();
            int start = text.getText().toString().indexOf(part);
            int line = layout.getLineForOffset(start);
            int[] at = new int[2];
            view.getLocationInWindow(at);
            x = at[0] + text.getTotalPaddingLeft()
                    + (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(start + part.length())) / 2;
            y = at[1] + text.getTotalPaddingTop() + (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f;
        }
        long time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        time = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /**
     * The Moods service as the app of the second user's phone reaches it.
     */
    protected static MoodsService otherPhone() {
        return new Retrofit.Builder()
                .baseUrl(SettingsProvider.MOODS_HTTP_HOST)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(MoodsService.class);
    }

    /** A post or comment content as the app sends it. */
    protected static String content(String text) {
        return MoodsPostPresenter.buildContent(text, null, null).toString();
    }

    /**
     * Taps the view that target gives until done holds. A list that redraws its rows (as the feed
     * does when its reload comes) swaps a row's views, and a tap begun on the old ones is lost.
     */
    protected void tapUntil(String what, Callable<View> target, Callable<Boolean> done) throws Exception {
        await(what, () -> {
            try {
                tap(target.call());
            } catch (AssertionError goneMeanwhile) {
                return false;
            }
            return done.call();
        });
    }

    /**
     * Runs the main looper until the condition holds, asked only while no list on the screen
     * runs its animations (a row that leaves still shows until its animation ends); answers from
     * the stand-ins arrive on the looper, and screens that finish end meanwhile.
     */
    protected void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            UserTap.finished(screens);
            if (!animating() && Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static boolean animating() {
        boolean animating = false;
        for (View window : windows()) {
            animating |= animating(window);
        }
        return animating;
    }

    private static boolean animating(View view) {
        boolean animating = view instanceof RecyclerView && ((RecyclerView) view).isAnimating();
        for (int i = 0; !animating && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            animating = animating(((ViewGroup) view).getChildAt(i));
        }
        return animating;
    }
}
