package ph.privivex.nce.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.QueuedWork;
import android.content.DialogInterface;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.account.AccountWebServiceStandIn;
import ph.privivex.nce.stubs.moods.DfsFileStoreStandIn;
import ph.privivex.nce.stubs.moods.MoodsServerStandIn;
import ph.privivex.nce.stubs.phone.PhoneCamera;
import ph.privivex.nce.stubs.phone.PhoneJobScheduler;
import ph.privivex.nce.stubs.phone.PhoneMediaProvider;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.phone.PhoneSmsManager;
import ph.privivex.nce.stubs.phone.PhoneSyncManager;
import ph.privivex.nce.stubs.presence.PresenceStandIn;
import ph.privivex.nce.stubs.signup.PhoneSms;
import ph.privivex.nce.stubs.signup.SignUpServiceStandIn;
import ph.privivex.nce.stubs.sip.SipServerStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.utils.AccountsUtils;

/**
 * The start command (see README): starts the server stand-ins of stubs/host on loopback, boots the
 * app under Robolectric from the manifest's launcher (Android creates the Application once what
 * the phone kept of the app is back in place), follows the activities it starts, prints the texts the screen shows and saves a PNG of
 * it as start-screen.png in the build directory (target/). The app's settings and databases, the
 * phone's stores and storage, the sign-up service's accounts and the SIP service's data of each
 * account, are kept in start-state/ there from one run to the next, so an account signed up in one
 * run is signed up in the next; with -Dstart.signUp=true a new install goes through the sign-up
 * screens against the stand-ins first. The phone of a new install has its contacts, their SMS and a
 * picture; its sync manager, job scheduler and SMS service are the stand-ins'.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp", shadows = {PhoneJobScheduler.class, PhoneSmsManager.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartApp {

    /** The build directory (${project.build.directory}): the one this class was compiled into. */
    private static final File OUT = buildDirectory();
    private static final File STATE = new File(OUT, "start-state");
    /** The parts of the app's data that a phone keeps from one start to the next. */
    private static final String[] KEPT = {"shared_prefs", "databases"};
    /** The phone's own stores (contacts, SMS/MMS, call log, media), which it keeps as a phone does. */
    private static final File PHONE = new File(STATE, "phone");
    /** The phone's shared storage (its camera's pictures, the app's media folders). */
    private static final File SDCARD = new File(STATE, "sdcard");
    private static final File SCREEN = new File(OUT, "start-screen.png");
    private static final long WAIT_MS = Long.getLong("start.wait", 20000L);
    private static final String MSISDN = "+639171234567";
    private static final String IMSI = "515020000000001";
    private static final String CONTACTS = "Ann Reyes=09175550101,Ben Cruz=09175550102,Cora Diaz=09175550103";
    private static final String SUBSCRIBERS = "639175550101,639175550102";

    private static File buildDirectory() {
        try {
            return new File(StartApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            return new File(System.getProperty("buildDir", "target"));
        }
    }

    private final List<Object> standIns = new ArrayList<>();
    /** The phones of the other subscribers (-Dstart.subscribers), online at the SIP stand-in. */
    private final Map<String, SipTestUserAgent> phones = new LinkedHashMap<>();
    /** The screens shown, the one on top first, from the screen the taps begin on. */
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    /** The screen launch made last. */
    private ActivityController<? extends Activity> launched;
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        // what the phone kept of the app is there before Android creates the app
        SDCARD.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(SDCARD.getAbsoluteFile().toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(SDCARD.getAbsoluteFile().toPath());
        // the shared storage is mounted, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restoreState();
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        startStandIns(app);
        if (PreferenceManager.getDefaultSharedPreferences(app).getInt("voopee_screen", 0) == 9
                || Boolean.getBoolean("start.signUp")) {
            // a signed-up phone gave the permissions the sign-up screens ask for; signing up now
            // gives them when asked
            grantRequestedPermissions(app);
        }
        try {
            // the SIP service is running when the screens bind it, as Android starts it on the bind
            runService(app, System.getProperty("start.service", "ph.privivex.nce.background.HalfPriceService"), null);
            Intent launch = launcherIntent(app);
            System.out.println("START launcher: " + launch.getComponent().getClassName());
            Activity activity = boot(launch);
            if (Boolean.getBoolean("start.signUp") && activity.getClass().getSimpleName().equals("SignUpActivity")) {
                Intent main = signUp(app, activity);
                activity = main != null ? boot(main) : activity;
            }
            if (activity.getClass().getSimpleName().equals("HalfPriceAndroidClientActivity")) {
                sync(app);
                System.out.println("START sip: " + sipState());
            }
            screens.push(launched);
            for (String text : System.getProperty("start.tap", "").split(",")) {
                if (!text.trim().isEmpty()) {
                    activity = tapText(activity, text.trim());
                }
            }
            print(activity);
            savePng(activity);
            // the user leaves with Home: the shown screen pauses and stops, and keeps what it keeps then
            screens.peek().pause().stop();
            for (Map.Entry<String, SipTestUserAgent> phone : phones.entrySet()) {
                if (phone.getValue().awaitRequest("BYE", 1000) != null) {
                    System.out.println("START phone of " + phone.getKey() + ": the call ended by BYE");
                }
                phone.getValue().close();
            }
        } finally {
            stopServices();
            stopStandIns();
            PhoneJobScheduler.stop();
            saveState(app);
            PhoneProviders.keepIn(null);
        }
    }

    /**
     * The phone's sync manager runs the contacts sync the app asked for under its account; the
     * presence that the sync subscribes to follows.
     */
    private void sync(Application app) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            idle(200);
            runStartedServices(app);
            if (PhoneSyncManager.runRequestedSync(AccountsUtils.ACCOUNT_TYPE, ContactsContract.AUTHORITY, WAIT_MS)) {
                System.out.println("START contacts synced");
                idle(3000);
                return;
            }
        }
        System.out.println("START no contacts sync was asked for");
    }

    /** The SIP state the service reaches: READY once it is registered, else where it stays. */
    private static SipManagerState sipState() throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (HalfPriceService.getSipState() != SipManagerState.READY && System.currentTimeMillis() < end) {
            idle(200);
        }
        return HalfPriceService.getSipState();
    }

    /**
     * Creates the app's service of that name if it is not running, makes it the one binds reach,
     * and hands it the start intent when there is one.
     */
    @SuppressWarnings("unchecked")
    private void runService(Application app, String className, Intent start) {
        try {
            Service service = services.get(className);
            if (service == null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(className);
                service = Robolectric.buildService(type).create().get();
                services.put(className, service);
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
                        service.onBind(new Intent(app, type)));
                System.out.println("START service: " + className);
            }
            if (start != null) {
                service.onStartCommand(start, 0, ++startId);
            }
        } catch (ClassNotFoundException e) {
            System.out.println("START service not in the build: " + className);
        } catch (RuntimeException e) {
            System.out.println("START service " + className + " failed: " + e);
        }
    }

    /** The services the app started since the last look. */
    private void runStartedServices(Application app) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                runService(app, started.getComponent().getClassName(), started);
            }
        }
    }

    private void stopServices() {
        for (Service service : services.values()) {
            try {
                service.onDestroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
    }

    private static void grantRequestedPermissions(Application app) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        if (info.requestedPermissions != null) {
            shadowOf(app).grantPermissions(info.requestedPermissions);
        }
    }

    /**
     * Goes through the sign-up screens as a user would, typing and tapping what shows, against the
     * sign-up and SIP stand-ins:
     * accept the terms, give the phone's number, take the access code the service sends by SMS,
     * keep the first number offered, give a name, and OK the congratulations. Returns the screen
     * sign-up then starts, or null when a step does not come.
     */
    private Intent signUp(Application app, Activity signUp) throws Exception {
        System.out.println("START signing up");
        View next = signUp.findViewById(R.id.btn_next);
        if (!tap(signUp.findViewById(2131296709)) || !tap(next) || !waitForScreen(app, 11)) {
            return null;
        }
        String national = System.getProperty("start.msisdn", MSISDN).replaceFirst("^\\+63", "");
        if (!type(signUp, R.id.et_mobile_phone_number, national) || !tap(next)) {
            return null;
        }
        Dialog confirmation = ShadowDialog.getLatestDialog();
        if (confirmation instanceof android.support.v7.app.AlertDialog) {
            tap(((android.support.v7.app.AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE));
        } else if (confirmation instanceof android.app.AlertDialog) {
            tap(((android.app.AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        // the access code the service sends comes by SMS, fills the screen and goes to the service
        // by itself; the numbers follow
        if (!waitForScreen(app, 2)) {
            return null;
        }
        idle(1000);
        if (!tap(next) || !waitForScreen(app, 4)) {
            return null;
        }
        if (!type(signUp, 2131296876, System.getProperty("start.firstName", "Ana"))
                || !type(signUp, 2131296877, System.getProperty("start.lastName", "Cruz")) || !tap(next)
                || !waitForScreen(app, 8)) {
            return null;
        }
        idle(2000);
        // "Please wait…" stays while the balance is asked for, up to 15 s; unpaid, it ends in an error that a user cancels
        long end = System.currentTimeMillis() + WAIT_MS;
        while (shownAlert() == null && !UserTap.reachable(fingerOn(next)) && System.currentTimeMillis() < end) {
            idle(200);
        }
        if (shownAlert() != null && !tap(shownAlert().getButton(DialogInterface.BUTTON_NEGATIVE))) {
            return null;
        }
        if (!tap(next)) {
            return null;
        }
        Intent started;
        Intent main = null;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && app.getPackageName().equals(started.getComponent().getPackageName())) {
                main = started;
            }
        }
        System.out.println("START signed up: " + PreferenceManager.getDefaultSharedPreferences(app).getString("msisdn", ""));
        return main;
    }

    /** The alert that shows over the screen, or null. */
    private static android.support.v7.app.AlertDialog shownAlert() {
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof android.support.v7.app.AlertDialog && latest.isShowing() ? (android.support.v7.app.AlertDialog) latest : null;
    }

    private boolean waitForScreen(Application app, int screen) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (System.currentTimeMillis() < end) {
            idle(200);
            runStartedServices(app);
            if (PreferenceManager.getDefaultSharedPreferences(app).getInt("voopee_screen", 0) == screen) {
                return true;
            }
        }
        System.out.println("START sign-up stopped before screen " + screen + ", on screen "
                + PreferenceManager.getDefaultSharedPreferences(app).getInt("voopee_screen", 0));
        return false;
    }

    /**
     * Taps the view as a finger does once it shows with a size inside the window and takes taps, as
     * a user waits for it; false when it does not.
     */
    private static boolean tap(View view) throws InterruptedException {
        return tap(view, 300);
    }

    /**
     * Taps the view as tap does: a touch, down and up, at the centre of what shows of it, handed to
     * its window as a finger's once the view on top there shows uncovered and is enabled; then lets
     * the screen run for that many milliseconds.
     */
    private static boolean tap(View view, long settle) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        View top = fingerOn(view);
        while (view != null && !(UserTap.reachable(top) && top.isEnabled()) && System.currentTimeMillis() < end) {
            idle(200);
            top = fingerOn(view);
        }
        if (!UserTap.reachable(top) || !top.isEnabled()) {
            System.out.println("START nothing to tap that shows: " + (top != null ? top : view));
            return false;
        }
        UserTap.touch(view);
        if (settle > 0) {
            idle(settle);
        }
        return true;
    }

    /**
     * The view on top at the centre of what shows of this one that takes taps (a word laid over its
     * button, the button; a list's row, the row or its list), else the view itself.
     */
    private static View fingerOn(View view) {
        Rect at = new Rect();
        View top = view != null && view.getGlobalVisibleRect(at) ? UserTap.topAt(view.getRootView(), at.centerX(), at.centerY()) : null;
        return top != null ? top : view;
    }

    /** Taps the text that shows on the screen as a finger does; returns the screen then shown. */
    private Activity tapText(Activity activity, String text) throws Exception {
        View shown = null;
        // a dialog shown over the screen (Find on the dial pad) takes the tap first
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0 && shown == null; i--) {
            if (dialogs.get(i).isShowing()) {
                shown = findText(dialogs.get(i).getWindow().getDecorView(), text);
            }
        }
        if (shown == null) {
            shown = findText(activity.getWindow().getDecorView(), text);
        }
        System.out.println("START tap: " + text);
        if (tap(shown, 0)) {
            // until the tap opens or closes a screen, which then takes the next tap
            int shownScreens = screens.size();
            for (int i = 0; i < 40 && screens.size() == shownScreens; i++) {
                activity = follow(activity);
                idle(50);
                answerOnThePhone(activity);
            }
        }
        return activity;
    }

    /**
     * As Android does: a screen of the app that was started (other than the main screen, which
     * answerOnThePhone hands its intents) opens over the shown one, which pauses, and stops once
     * the new one is created, started and resumed; a shown screen that finished goes, and the one
     * under it restarts and resumes.
     */
    @SuppressWarnings("unchecked")
    private Activity follow(Activity shown) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && app.getPackageName().equals(next.getComponent().getPackageName())
                && !next.getComponent().getClassName().equals("ph.privivex.nce.HalfPriceAndroidClientActivity")) {
            shadowOf(app).getNextStartedActivity();
            ActivityController<? extends Activity> under = screens.peek();
            under.pause();
            launch((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next);
            under.stop();
            screens.push(launched);
            System.out.println("START screen: " + next.getComponent().getClassName());
            return launched.get();
        }
        if (shown.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
            System.out.println("START back on screen: " + screens.peek().get().getClass().getName());
            return screens.peek().get();
        }
        return shown;
    }

    /**
     * What the phone does with what the screen started since: its camera app answers a picture
     * capture, and an intent for the screen's own activity (singleTask, on top) reaches that screen
     * through onNewIntent, as Android hands it on.
     */
    private static void answerOnThePhone(Activity activity) {
        PhoneCamera.answer(activity, 640, 480);
        Application app = RuntimeEnvironment.getApplication();
        Intent started;
        while ((started = shadowOf(app).peekNextStartedActivity()) != null && started.getComponent() != null
                && activity.getClass().getName().equals(started.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            System.out.println("START new intent: " + activity.getClass().getName());
            Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
            instrumentation.callActivityOnPause(activity);
            instrumentation.callActivityOnNewIntent(activity, started);
            instrumentation.callActivityOnResume(activity);
        }
    }

    /** The text view of that text that shows inside its window under the view; null when none does. */
    static View findText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                && view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types the text into the field of that id that shows, in place of what it held, as the keyboard does. */
    private static boolean type(Activity activity, int id, String text) throws InterruptedException {
        View field = activity.findViewById(id);
        if (!(field instanceof EditText) || !field.isShown()) {
            System.out.println("START no field that shows to type into: " + field);
            return false;
        }
        field.requestFocus();
        InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
        keyboard.setSelection(0, ((EditText) field).getText().length());
        keyboard.commitText(text, 1);
        idle(200);
        return true;
    }

    /**
     * The activity of the manifest's MAIN/LAUNCHER filter.
     */
    private static Intent launcherIntent(Context context) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        return new Intent(main).setComponent(new ComponentName(context.getPackageName(), found.get(0).activityInfo.name));
    }

    /**
     * Creates the launcher and then each activity of the app that the one on screen starts, as
     * Android would, until the screen settles.
     */
    @SuppressWarnings("unchecked")
    private Activity boot(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity current = null;
        for (int hop = 0; hop < 8 && intent != null; hop++) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = launch(type, intent);
            System.out.println("START screen: " + type.getName());
            intent = null;
            long end = System.currentTimeMillis() + WAIT_MS;
            while (System.currentTimeMillis() < end) {
                idle(200);
                runStartedServices(app);
                if (current.getClass().getName().equals("ph.privivex.nce.HalfPriceAndroidClientActivity")) {
                    // what the app starts for its main screen (singleTask, on top) reaches it through onNewIntent
                    answerOnThePhone(current);
                }
                Intent next = shadowOf(current).getNextStartedActivity();
                if (next == null) {
                    next = shadowOf(app).getNextStartedActivity();
                }
                if (next != null && next.getComponent() != null
                        && app.getPackageName().equals(next.getComponent().getPackageName())) {
                    intent = next;
                    break;
                }
                if (settled(current)) {
                    break;
                }
            }
        }
        idle(500);
        return current;
    }

    /**
     * Creates the activity and, unless it finished in onCreate (then Android stops it there),
     * starts, resumes and shows it.
     */
    private Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        launched = controller;
        return controller.get();
    }

    /**
     * A screen is settled once it shows its own content and no splash is loading any more: the main
     * screen leaves its splash when the bottom bar is there.
     */
    private static boolean settled(Activity activity) {
        if (!activity.getClass().getSimpleName().equals("HalfPriceAndroidClientActivity")) {
            return !activity.isFinishing() && countTexts(activity.getWindow().getDecorView()) > 0;
        }
        return activity.findViewById(2131296448) != null;
    }

    private static void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static int countTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int count = view instanceof TextView && ((TextView) view).getText().length() > 0 ? 1 : 0;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                count += countTexts(group.getChildAt(i));
            }
        }
        return count;
    }

    private static void print(Activity activity) {
        System.out.println("START on screen: " + activity.getClass().getName()
                + (activity.getTitle() != null ? " \"" + activity.getTitle() + "\"" : ""));
        printTexts(activity.getWindow().getDecorView(), "  ");
    }

    private static void printTexts(View view, String indent) {
        // what is laid out off the screen (another page of a pager) does not show
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("START text:" + indent + text.toString().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    private static void savePng(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 2340;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        root.draw(canvas);
        SCREEN.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(SCREEN)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("START screen saved: " + SCREEN.getAbsolutePath());
    }

    /**
     * The server stand-ins of stubs/host at the hosts and ports that SettingsProvider names: SIP,
     * sign-up, billing, presence, account, Moods and its file store, image search; then any named
     * in -Dstart.standins that can be made without arguments. The sign-up service keeps its
     * accounts in start-state/, texts the phone through the network, and holds the accounts of the
     * other subscribers (-Dstart.subscribers); the SIP and presence services learn its accounts, and
     * the SIP service keeps each account's data (My info's) in start-state/ too, the account service
     * each subscriber's greetings and greeting and voicemail switches, the Moods service its posts,
     * comments and groups and its file store the files.
     */
    private void startStandIns(Application app) throws Exception {
        String host = SettingsProvider.HOST;
        SipServerStandIn sip = (SipServerStandIn) startStandIn("ph.privivex.nce.stubs.sip.SipServerStandIn",
                new Class<?>[]{String.class, int.class}, SettingsProvider.sipDomain, SettingsProvider.sipPort);
        SignUpServiceStandIn signUp = (SignUpServiceStandIn) startStandIn("ph.privivex.nce.stubs.signup.SignUpServiceStandIn",
                new Class<?>[]{String.class, int.class, String.class, String.class},
                SettingsProvider.HTTP_SIGNUP_WS_HOST, SettingsProvider.HTTP_SIGNUP_WS_PORT,
                SettingsProvider.OOB_DEFAULT_DESTINATION_NUMBER, SettingsProvider.COOKIE_VALUE);
        if (sip != null) {
            try {
                startStandIn("ph.privivex.nce.stubs.billing.BillingStandIn",
                        new Class<?>[]{String.class, int.class, sip.getClass()}, host, SettingsProvider.WEBSERVICE_PORT, sip);
            } catch (RuntimeException e) {
                System.out.println("START stand-in billing failed: " + e);
            }
        }
        PresenceStandIn presence = (PresenceStandIn) startStandIn("ph.privivex.nce.stubs.presence.PresenceStandIn",
                new Class<?>[]{String.class, int.class}, host, SettingsProvider.PRESENCE_WS_PORT);
        AccountWebServiceStandIn account = (AccountWebServiceStandIn) startStandIn("ph.privivex.nce.stubs.account.AccountWebServiceStandIn",
                new Class<?>[]{String.class, int.class}, host, SettingsProvider.ACCOUNT_WS_PORT);
        if (account != null) {
            account.keepRecordIn(new File(STATE, "account-greetings.json"));
        }
        MoodsServerStandIn moods = (MoodsServerStandIn) startStandIn("ph.privivex.nce.stubs.moods.MoodsServerStandIn",
                new Class<?>[]{String.class, int.class}, host, SettingsProvider.MOODS_HTTP_PORT);
        if (moods != null) {
            moods.keepRecordIn(new File(STATE, "moods-service.json"));
        }
        DfsFileStoreStandIn dfs = (DfsFileStoreStandIn) startStandIn("ph.privivex.nce.stubs.moods.DfsFileStoreStandIn",
                new Class<?>[]{String.class, int.class}, host, SettingsProvider.DFS_PORT);
        if (dfs != null) {
            dfs.keepRecordIn(new File(STATE, "moods-files"));
        }
        startStandIn("ph.privivex.nce.stubs.imagesearch.ImageSearchStandIn", new Class<?>[]{String.class, int.class},
                SettingsProvider.IMAGE_SEARCH_WS_HOST, SettingsProvider.IMAGE_SEARCH_WS_PORT);
        for (String name : System.getProperty("start.standins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                startStandIn(name.trim(), new Class<?>[0]);
            }
        }
        if (signUp != null) {
            signUp.keepRecordIn(new File(STATE, "signup-accounts.json"));
            signUp.setSmsGateway(new PhoneSms(app));
            for (String number : System.getProperty("start.subscribers", SUBSCRIBERS).split(",")) {
                if (!number.trim().isEmpty() && signUp.getAccount(number.trim()) == null) {
                    signUp.addAccount(number.trim(), number.trim());
                }
            }
            if (sip != null) {
                sip.learnAccountsFrom(signUp);
                sip.keepRecordIn(new File(STATE, "sip-accounts.json"));
                for (String number : System.getProperty("start.subscribers", SUBSCRIBERS).split(",")) {
                    if (!number.trim().isEmpty()) {
                        SipTestUserAgent phone = new SipTestUserAgent(number.trim(), SettingsProvider.sipDomain,
                                SettingsProvider.sipDomain, SettingsProvider.sipPort);
                        phone.setAnswerMode(SipTestUserAgent.AnswerMode.ANSWER);
                        phone.register(3600);
                        phones.put(number.trim(), phone);
                        System.out.println("START phone of " + number.trim() + ": online, answers calls");
                    }
                }
            }
            if (presence != null) {
                presence.learnAccountsFrom(signUp);
            }
            System.out.println("START accounts of the sign-up service: " + signUp.getAccounts().size());
        }
    }

    /**
     * The phone: a ready SIM with its own number in the Philippines, as the sign-up screens read
     * it; a back and a front camera; its stores, kept from the last run, or, new, its contacts
     * (-Dstart.contacts, "name=number,..."), an SMS from each, and a picture in the camera's folder.
     */
    private static void phone(Application app) throws IOException {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(System.getProperty("start.msisdn", MSISDN));
        telephony.setSubscriberId(System.getProperty("start.imsi", IMSI));
        telephony.setSimSerialNumber("8963020000000000001");
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        telephony.setNetworkOperator("51502");
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = facing;
            ShadowCamera.addCameraInfo(facing, camera);
        }
        boolean kept = PHONE.isDirectory();
        PhoneProviders.keepIn(PHONE);
        PhoneProviders.register();
        PhoneMediaProvider.register();
        if (kept) {
            System.out.println("START phone's stores kept from " + PHONE);
            return;
        }
        String[] contacts = System.getProperty("start.contacts", CONTACTS).split(",");
        for (int i = 0; i < contacts.length; i++) {
            String[] contact = contacts[i].split("=");
            if (contact.length == 2) {
                PhoneProviders.addContact(contact[0].trim(), contact[1].trim());
                PhoneProviders.addSms(contact[1].trim(), "Hi, it's " + contact[0].trim().split(" ")[0] + ".", 1, true,
                        System.currentTimeMillis() - (contacts.length - i) * 3600000L);
            }
        }
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        File picture = new File(camera, "IMG_0001.jpg");
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        PhoneMediaProvider.addImage(picture);
    }

    private Object startStandIn(String className, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Constructor<?> constructor = Class.forName(className).getConstructor(parameterTypes);
            Object standIn = constructor.newInstance(arguments);
            Object started = standIn.getClass().getMethod("start").invoke(standIn);
            Object running = started != null ? started : standIn;
            standIns.add(running);
            System.out.println("START stand-in: " + className);
            return running;
        } catch (ClassNotFoundException e) {
            System.out.println("START stand-in not in the build: " + className);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("START stand-in " + className + " failed: "
                    + (e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e));
        }
        return null;
    }

    private void stopStandIns() {
        for (Object standIn : standIns) {
            try {
                Method stop = standIn.getClass().getMethod("stop");
                stop.invoke(standIn);
            } catch (ReflectiveOperationException | RuntimeException e) {
                // no stop method, or already stopped
            }
        }
    }

    /**
     * Puts back the app's settings and databases kept from the previous run where the app finds
     * them: it is not created yet, so its directories are made here as Robolectric makes them.
     */
    private static void restoreState() throws IOException {
        File data = RuntimeEnvironment.getTempDirectory().createIfNotExists(R.class.getPackage().getName() + "-dataDir").toFile();
        for (String kept : KEPT) {
            copy(new File(STATE, kept), new File(data, kept));
        }
        if (new File(STATE, KEPT[0]).exists()) {
            System.out.println("START settings and databases restored from " + STATE);
        }
    }

    /** Keeps the app's settings, once written, and its databases for the next run. */
    private static void saveState(Application app) {
        try {
            QueuedWork.waitToFinish();
            for (String kept : KEPT) {
                File[] old = new File(STATE, kept).listFiles();
                for (int i = 0; old != null && i < old.length; i++) {
                    old[i].delete();
                }
                copy(new File(app.getApplicationInfo().dataDir, kept), new File(STATE, kept));
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("START state not saved: " + e);
        }
    }

    private static void copy(File from, File to) throws IOException {
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            to.mkdirs();
            Files.copy(files[i].toPath(), new File(to, files[i].getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
