/*
 * Every variant ends in show(View, String), which shows a LENGTH_LONG Snackbar on the view and
 * returns it; a null view or message shows nothing and returns null, so callers must check the
 * result.
 */
package ph.privivex.nce.managers;

import android.support.design.widget.Snackbar;
import android.view.View;

/**
 * Shows short messages in a Snackbar anchored to a view of the current screen.
 */
public class SnackBarManager {

    private static final String TAG = "SnackBarManager";

    public static Snackbar show(View view, String message) {
        if (view == null || message == null) {
            return null;
        }
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar show(View view, int messageResId) {
        if (view == null) {
            return null;
        }
        // The null check above comes first because the text is looked up through the view's
        // context.
        return show(view, view.getContext().getString(messageResId));
    }

    /**
     * The remaining methods are aliases with the same behaviour for their argument type.
     */
    public static Snackbar showText(View view, String message) {
        return show(view, message);
    }

    public static Snackbar showMessage(View view, int messageResId) {
        return show(view, messageResId);
    }

    public static Snackbar showMessage(View view, String message) {
        return show(view, message);
    }

    public static Snackbar showSnackBar(View view, int messageResId) {
        return show(view, messageResId);
    }

    public static Snackbar showSnackBar(View view, String message) {
        return show(view, message);
    }

    public static Snackbar setSnackBar(View view, int messageResId) {
        return show(view, messageResId);
    }

    public static Snackbar setSnackBar(View view, String message) {
        return show(view, message);
    }
}
