package ph.privivex.nce.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by HalfPriceService for TIME, TIMEZONE and DATE changes: the clock moved, so the
 * offset to network time is measured again.
 */
public class TimeChangedReceiver extends BroadcastReceiver {
    private static TimeChangedReceiver instance;

    private TimeChangedReceiver() {
    }

    public static synchronized TimeChangedReceiver getInstance() {
        if (instance == null) {
            instance = new TimeChangedReceiver();
        }
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || Intent.ACTION_DATE_CHANGED.equals(action)) {
            new GetNtpTimeAsyncTask().execute();
        }
    }
}
