/*
 * Shows the given message as a toast of short duration on the given context.
 */
package ph.privivex.commons.util.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts.
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
