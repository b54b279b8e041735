package ph.privivex.nce;

import android.graphics.Rect;
import android.view.View;

/**
 * What a user's finger can do: tap or long-press a view only where it shows, with a size, inside its
 * window. Every test of a job taps through here, so a control that a user can't reach fails it.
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

    /** Whether the view shows with a size inside its window (the check the taps make). */
    public static boolean reachable(View view) {
        Rect shown = new Rect();
        return view != null && view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && view.getGlobalVisibleRect(shown) && !shown.isEmpty();
    }

    public static void assertReachable(View view) {
        if (!reachable(view)) {
            throw new AssertionError("a user can't reach " + describe(view));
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
        return name + " " + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.isShown() ? "" : " (not shown)");
    }
}
