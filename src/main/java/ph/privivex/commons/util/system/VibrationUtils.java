package ph.privivex.commons.util.system;

import android.content.Context;
import android.os.Vibrator;

/**
 * Starts and stops the vibration pattern of a ring or alert.
 */
public class VibrationUtils {

    /** Off, on, off timings in ms; repeated from the start. */
    public static final long[] DEFAULT_PATTERN = {0L, 1000L, 1000L};

    private static Vibrator vibrator;

    public static synchronized void vibrate(Context context, long[] pattern) {
        cancel();
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(pattern, 0);
        }
    }

    /** The ring pattern played once, for a message or waiting tone. */
    public static synchronized void vibrate(Context context) {
        cancel();
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(DEFAULT_PATTERN, -1);
        }
    }

    public static synchronized void cancel() {
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    public static void stopVibration() {
        cancel();
    }
}
