package ph.privivex.nce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.AbsListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/**
 * What a user's finger can do: tap or long-press a view only where it shows, with a size, inside its
 * window, and on top at the centre of what shows of it (no other view that takes taps or has a background
 * drawn over it there, and no dialog shown over its window). Every test taps through here, so a control that a user can't reach fails it.
 */
public final class UserTap {

    private UserTap() {
    }

    /** Taps the view, which must show with a size inside its window. */
    public static void tap(View view) {
        assertReachable(view);
        view.performClick();
    }

    /** Long-presses the view, which must show with a size inside its window. */
    public static boolean longPress(View view) {
        assertReachable(view);
        return view.performLongClick();
    }

    /** Whether the view shows with a size inside its window, uncovered (the check the taps make). */
    public static boolean reachable(View view) {
        Rect shown = new Rect();
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(shown) && !shown.isEmpty() && coveredBy(view, shown) == null && !underDialog(view);
    }

    /** Whether a dialog shows in a window over the view's: it takes every touch until it is gone. */
    private static boolean underDialog(View view) {
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (int i = windows.indexOf(view.getRootView()) + 1; i > 0 && i < windows.size(); i++) {
            View window = windows.get(i);
            if (window.isShown() && window.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
                if (params.type == WindowManager.LayoutParams.TYPE_APPLICATION && (params.flags
                        & (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)) == 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The view drawn over this one at the centre of what shows of it, or null when it is on top there. */
    private static View coveredBy(View view, Rect shown) {
        View top = topAt(view.getRootView(), shown.centerX(), shown.centerY());
        return top == null || top == view || holds(top, view) || holds(view, top) ? null : top;
    }

    /** The view drawn on top at that point that takes a tap or has a background. */
    public static View topAt(View view, int x, int y) {
        Rect shown = new Rect();
        if (!view.isShown() || view.getAlpha() == 0f || !view.getGlobalVisibleRect(shown) || !shown.contains(x, y)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View top = topAt(group.getChildAt(i), x, y);
                if (top != null) {
                    return top;
                }
            }
        }
        return view.isClickable() || view.hasOnClickListeners() || view.getBackground() != null ? view : null;
    }

    private static boolean holds(View outer, View inner) {
        for (ViewParent parent = inner.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent == outer) {
                return true;
            }
        }
        return false;
    }

    public static void assertReachable(View view) {
        if (!reachable(view)) {
            throw new AssertionError("a user can't reach " + describe(view) + (view != null && underDialog(view) ? " under a dialog" : ""));
        }
    }

    /**
     * Taps the list's row at that position of its adapter, scrolled into the list, where it shows: a touch,
     * down and up, at the centre of what shows of the row, handed to its window as a finger's. The list
     * clicks the row once its tap timeout and pressed state have run.
     */
    public static void tapRow(AbsListView list, int position) {
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertReachable(row);
        touch(row);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getPressedStateDuration() + 300));
    }

    /** A finger's touch, down and up, at the centre of what shows of the view, handed to its window's root view. */
    public static void touch(View view) {
        Rect at = new Rect();
        view.getGlobalVisibleRect(at);
        long down = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, at.centerX(), at.centerY(), 0);
            touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            view.getRootView().dispatchTouchEvent(touch);
            touch.recycle();
        }
    }

    private static String describe(View view) {
        if (view == null) {
            return "a view that isn't there";
        }
        String name = String.valueOf(view.getId());
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id with no name, or none
        }
        Rect shown = new Rect();
        View top = view.isShown() && view.getGlobalVisibleRect(shown) ? coveredBy(view, shown) : null;
        return name + " " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? "" : " (not shown)")
                + (top == null ? "" : " (covered by " + top.getId() + " " + top.getClass().getSimpleName() + ")");
    }

    /**
     * Sets up the screen of that class that the app started last (waiting up to ten seconds for the start) over
     * the screens open, the last first, as Android opens it: the screen under it pauses first and stops once it
     * shows. The screens that finished meanwhile end first.
     */
    public static <T extends Activity> T openStarted(List<ActivityController<?>> screens,
            Class<T> screen) {
        Intent intent = null;
        long end = System.currentTimeMillis() + 10000;
        while (intent == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(screen.getSimpleName() + " not started");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (Intent next; (next = shadowOf(
                    RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    intent = next;
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        finished(screens);
        ActivityController<?> under = below(screens, -1);
        if (under != null) {
            under.pause();
        }
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        screens.add(0, controller);
        controller.setup();
        if (under != null) {
            under.stop();
        }
        return controller.get();
    }

    /**
     * Ends the screens that finished as Android ends them: each one pauses, the screen it stopped restarts and
     * resumes, then it stops and is destroyed.
     */
    public static void finished(List<ActivityController<?>> screens) {
        for (int i = 0; i < screens.size(); i++) {
            ActivityController<?> each = screens.get(i);
            if (each.get().isFinishing() && !each.get().isDestroyed()) {
                boolean wasStopped = !each.get().isResumed();
                if (!wasStopped) {
                    each.pause();
                }
                ActivityController<?> under = below(screens, i);
                if (under != null && !under.get().isFinishing() && !under.get().isResumed()) {
                    under.restart().resume();
                }
                if (!wasStopped) {
                    each.stop();
                }
                each.destroy();
            }
        }
    }

    /** The first screen after that index that is not destroyed, or null. */
    private static ActivityController<?> below(
            List<ActivityController<?>> screens, int index) {
        for (int i = index + 1; i < screens.size(); i++) {
            if (!screens.get(i).get().isDestroyed()) {
                return screens.get(i);
            }
        }
        return null;
    }
}
