package ph.privivex.nce.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ph.privivex.nce.R;
import ph.privivex.nce.sip.SettingsProvider;

/**
 * The start command (see README): starts the server stand-ins of stubs/host on loopback, boots the
 * app under Robolectric from the manifest's launcher (Android has already run the Application's
 * onCreate), follows the activities it starts, prints the texts the screen shows and saves a PNG of
 * it as start-screen.png in the build directory (target/). The app's settings are kept in
 * start-state/prefs.json there from one run to the next, so an account signed up in one run is
 * signed up in the next; with -Dstart.signUp=true a new install goes through the sign-up screens
 * against the stand-ins first.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    /** The build directory (${project.build.directory}): the one this class was compiled into. */
    private static final File OUT = buildDirectory();
    private static final File STATE = new File(OUT, "start-state/prefs.json");
    private static final File SCREEN = new File(OUT, "start-screen.png");
    private static final long WAIT_MS = Long.getLong("start.wait", 20000L);
    private static final String MSISDN = "+639171234567";
    private static final String IMSI = "515020000000001";

    private static File buildDirectory() {
        try {
            return new File(StartApp.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        } catch (Exception e) {
            return new File(System.getProperty("buildDir", "target"));
        }
    }

    private final List<Object> standIns = new ArrayList<>();
    private final Map<String, Service> services = new HashMap<>();
    private int startId;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        phone(app);
        restorePrefs(app);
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
            print(activity);
            savePng(activity);
        } finally {
            savePrefs(app);
            stopServices();
            stopStandIns();
        }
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
     * Goes through the sign-up screens as a user would, against the sign-up and SIP stand-ins:
     * accept the terms, give the phone's number, take the access code the service sends by SMS,
     * keep the first number offered, give a name, and OK the congratulations. Returns the screen
     * sign-up then starts, or null when a step does not come.
     */
    private Intent signUp(Application app, Activity signUp) throws Exception {
        System.out.println("START signing up");
        Object service = running("ph.privivex.nce.stubs.signup.SignUpServiceStandIn");
        if (service == null) {
            System.out.println("START no sign-up service to sign up with");
            return null;
        }
        View next = signUp.findViewById(R.id.btn_next);
        click(signUp.getWindow().getDecorView().findViewById(2131296709));
        click(next);
        if (!waitForScreen(app, 11)) {
            return null;
        }
        String national = System.getProperty("start.msisdn", MSISDN).replaceFirst("^\\+63", "");
        ((TextView) field(Class.forName("ph.privivex.nce.signup.EnterNumberFragment").getMethod("getInstance").invoke(null),
                "etPhoneNumber")).setText(national);
        idle(200);
        click(next);
        Dialog confirmation = ShadowDialog.getLatestDialog();
        if (confirmation instanceof android.support.v7.app.AlertDialog) {
            click(((android.support.v7.app.AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE));
        } else if (confirmation instanceof android.app.AlertDialog) {
            click(((android.app.AlertDialog) confirmation).getButton(DialogInterface.BUTTON_POSITIVE));
        }
        // the access code the service sends comes by SMS, fills the screen and goes to the service
        // by itself; the numbers follow
        if (!waitForScreen(app, 12)) {
            return null;
        }
        List<?> sent = (List<?>) service.getClass().getMethod("getSentSms").invoke(service);
        if (!sent.isEmpty()) {
            Object sms = sent.get(sent.size() - 1);
            Object phoneSms = Class.forName("ph.privivex.nce.stubs.signup.PhoneSms").getConstructor(Context.class).newInstance(app);
            phoneSms.getClass().getMethod("deliver", String.class, String.class, String.class).invoke(phoneSms,
                    sms.getClass().getField("from").get(sms), sms.getClass().getField("to").get(sms),
                    sms.getClass().getField("body").get(sms));
        }
        if (!waitForScreen(app, 2)) {
            return null;
        }
        idle(1000);
        click(next);
        if (!waitForScreen(app, 4)) {
            return null;
        }
        Object data = Class.forName("ph.privivex.nce.signup.MandatoryDataFragment").getMethod("getInstance").invoke(null);
        ((TextView) field(data, "firstNameEdit")).setText(System.getProperty("start.firstName", "Ana"));
        ((TextView) field(data, "lastNameEdit")).setText(System.getProperty("start.lastName", "Cruz"));
        idle(200);
        click(next);
        if (!waitForScreen(app, 8)) {
            return null;
        }
        idle(2000);
        click(next);
        idle(500);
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

    private Object running(String className) {
        for (Object standIn : standIns) {
            if (standIn.getClass().getName().equals(className)) {
                return standIn;
            }
        }
        return null;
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

    private static void click(View view) throws InterruptedException {
        if (view != null) {
            view.performClick();
        }
        idle(300);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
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
    private static Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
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
        if (view.getVisibility() != View.VISIBLE) {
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
     * The phone's own providers, and the server stand-ins of stubs/host at the hosts and ports that
     * SettingsProvider names: SIP, sign-up, billing, account, Moods and its file store, image
     * search; then any named in -Dstart.standins that can be made without arguments. An account the
     * sign-up stand-in opens, or one kept from an earlier run, is known to the SIP server too.
     */
    private void startStandIns(Application app) {
        invokeStatic("ph.privivex.nce.stubs.phone.PhoneProviders", "register");
        String host = SettingsProvider.HOST;
        Object sip = startStandIn("ph.privivex.nce.stubs.sip.SipServerStandIn", new Class<?>[]{String.class, int.class},
                SettingsProvider.sipDomain, SettingsProvider.sipPort);
        Object signUp = startStandIn("ph.privivex.nce.stubs.signup.SignUpServiceStandIn",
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
        startStandIn("ph.privivex.nce.stubs.account.AccountWebServiceStandIn", new Class<?>[]{String.class, int.class},
                host, SettingsProvider.ACCOUNT_WS_PORT);
        startStandIn("ph.privivex.nce.stubs.moods.MoodsServerStandIn", new Class<?>[]{String.class, int.class},
                host, SettingsProvider.MOODS_HTTP_PORT);
        startStandIn("ph.privivex.nce.stubs.moods.DfsFileStoreStandIn", new Class<?>[]{String.class, int.class},
                host, SettingsProvider.DFS_PORT);
        startStandIn("ph.privivex.nce.stubs.imagesearch.ImageSearchStandIn", new Class<?>[]{String.class, int.class},
                SettingsProvider.IMAGE_SEARCH_WS_HOST, SettingsProvider.IMAGE_SEARCH_WS_PORT);
        for (String name : System.getProperty("start.standins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                startStandIn(name.trim(), new Class<?>[0]);
            }
        }
        if (sip != null) {
            linkAccounts(app, sip, signUp);
        }
    }

    /**
     * The SIP server learns the account the sign-up stand-in opens, and the account kept in the
     * app's settings from an earlier run.
     */
    private static void linkAccounts(Application app, final Object sip, Object signUp) {
        final String imsi = System.getProperty("start.imsi", IMSI);
        try {
            final Method addAccount = sip.getClass().getMethod("addAccount", String.class, String.class);
            String kept = PreferenceManager.getDefaultSharedPreferences(app).getString("msisdn", "");
            if (!kept.isEmpty()) {
                addAccount.invoke(sip, kept, imsi);
                System.out.println("START account kept from an earlier run: " + kept);
            }
            if (signUp != null) {
                Class<?> listenerType = Class.forName("ph.privivex.nce.stubs.signup.SignUpServiceStandIn$AccountListener");
                Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                        (proxy, method, args) -> {
                            if (method.getName().equals("onSignedUp") && args != null && args.length == 1) {
                                String number = (String) args[0].getClass().getField("number").get(args[0]);
                                addAccount.invoke(sip, number, imsi);
                            }
                            return null;
                        });
                signUp.getClass().getMethod("setAccountListener", listenerType).invoke(signUp, listener);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("START accounts not linked: " + e);
        }
    }

    /**
     * The phone: a ready SIM with its own number in the Philippines, as the sign-up screens read it.
     */
    private static void phone(Application app) {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
        telephony.setSimState(TelephonyManager.SIM_STATE_READY);
        telephony.setLine1Number(System.getProperty("start.msisdn", MSISDN));
        telephony.setSubscriberId(System.getProperty("start.imsi", IMSI));
        telephony.setSimSerialNumber("8963020000000000001");
        telephony.setSimCountryIso("ph");
        telephony.setNetworkCountryIso("ph");
        telephony.setNetworkOperator("51502");
    }

    private static void invokeStatic(String className, String method) {
        try {
            Class.forName(className).getMethod(method).invoke(null);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("START " + className + "." + method + " not run: " + e);
        }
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
     * Puts back the settings of the previous run into the app's preference files.
     */
    private static void restorePrefs(Context context) throws Exception {
        if (!STATE.exists()) {
            return;
        }
        JSONObject files = new JSONObject(new String(Files.readAllBytes(STATE.toPath()), StandardCharsets.UTF_8));
        JSONArray names = files.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            String name = names.getString(i);
            JSONObject values = files.getJSONObject(name);
            SharedPreferences.Editor editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
            JSONArray keys = values.names();
            for (int k = 0; keys != null && k < keys.length(); k++) {
                String key = keys.getString(k);
                JSONObject entry = values.getJSONObject(key);
                String type = entry.getString("t");
                switch (type) {
                    case "b": editor.putBoolean(key, entry.getBoolean("v")); break;
                    case "i": editor.putInt(key, entry.getInt("v")); break;
                    case "l": editor.putLong(key, entry.getLong("v")); break;
                    case "f": editor.putFloat(key, (float) entry.getDouble("v")); break;
                    case "S": {
                        JSONArray items = entry.getJSONArray("v");
                        java.util.Set<String> set = new java.util.HashSet<>();
                        for (int n = 0; n < items.length(); n++) {
                            set.add(items.getString(n));
                        }
                        editor.putStringSet(key, set);
                        break;
                    }
                    default: editor.putString(key, entry.getString("v")); break;
                }
            }
            editor.commit();
        }
        System.out.println("START settings restored from " + STATE);
    }

    private static void savePrefs(Context context) {
        try {
            File dir = new File(context.getApplicationInfo().dataDir, "shared_prefs");
            File[] list = dir.listFiles();
            JSONObject files = new JSONObject();
            for (int i = 0; list != null && i < list.length; i++) {
                String name = list[i].getName().replaceAll("\\.xml$", "");
                JSONObject values = new JSONObject();
                for (Map.Entry<String, ?> e : context.getSharedPreferences(name, Context.MODE_PRIVATE).getAll().entrySet()) {
                    Object v = e.getValue();
                    if (v == null) {
                        continue;
                    }
                    String t = v instanceof Boolean ? "b" : v instanceof Integer ? "i" : v instanceof Long ? "l"
                            : v instanceof Float ? "f" : v instanceof java.util.Set ? "S" : "s";
                    Object stored = t.equals("S") ? new JSONArray((java.util.Set<?>) v) : t.equals("s") ? String.valueOf(v) : v;
                    values.put(e.getKey(), new JSONObject().put("t", t).put("v", stored));
                }
                files.put(name, values);
            }
            STATE.getParentFile().mkdirs();
            Files.write(STATE.toPath(), files.toString(1).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("START settings not saved: " + e);
        }
    }
}
