package ph.privivex.nce.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The start command (see README): starts the server stand-ins of stubs/host on loopback, boots the
 * app under Robolectric from the manifest's launcher (Android has already run the Application's
 * onCreate), follows the activities it starts, prints the texts the screen shows and saves a PNG of
 * it as target/start-screen.png. The app's settings are kept in target/start-state/prefs.json from
 * one run to the next, so an account signed up in one run is signed up in the next.
 * Run with: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    private static final File STATE = new File("target/start-state/prefs.json");
    private static final File SCREEN = new File("target/start-screen.png");
    private static final long WAIT_MS = Long.getLong("start.wait", 20000L);

    private final List<Object> standIns = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startStandIns();
        restorePrefs(app);
        try {
            Intent launch = launcherIntent(app);
            System.out.println("START launcher: " + launch.getComponent().getClassName());
            Activity activity = boot(launch);
            print(activity);
            savePng(activity);
        } finally {
            savePrefs(app);
            stopStandIns();
        }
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
            current = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("START screen: " + type.getName());
            intent = null;
            long end = System.currentTimeMillis() + WAIT_MS;
            while (System.currentTimeMillis() < end) {
                idle(200);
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
     * The SIP server stand-in at the host and port that SettingsProvider names, and every other
     * stand-in of stubs/host that can be made without arguments and has start().
     */
    private void startStandIns() {
        String host = System.getProperty("nce.host", "127.0.0.1");
        int sipPort = Integer.getInteger("nce.sip.port", 5060);
        startStandIn("ph.privivex.nce.stubs.sip.SipServerStandIn", new Class<?>[]{String.class, int.class}, host, sipPort);
        for (String name : System.getProperty("start.standins", "").split(",")) {
            if (!name.trim().isEmpty()) {
                startStandIn(name.trim(), new Class<?>[0]);
            }
        }
    }

    private void startStandIn(String className, Class<?>[] parameterTypes, Object... arguments) {
        try {
            Constructor<?> constructor = Class.forName(className).getConstructor(parameterTypes);
            Object standIn = constructor.newInstance(arguments);
            Object started = standIn.getClass().getMethod("start").invoke(standIn);
            standIns.add(started != null ? started : standIn);
            System.out.println("START stand-in: " + className);
        } catch (ClassNotFoundException e) {
            System.out.println("START stand-in not in the build: " + className);
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("START stand-in " + className + " failed: " + e);
        }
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
