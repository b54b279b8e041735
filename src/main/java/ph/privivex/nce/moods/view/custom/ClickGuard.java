package ph.privivex.nce.moods.view.custom;

import android.os.SystemClock;
import android.view.View;

/**
 * Guards click listeners against repeated taps: after a click is handled, further clicks on the
 * same listener are ignored for a short interval.
 */
public class ClickGuard {

    public static final long DEFAULT_WATCH_PERIOD_MILLIS = 1000L;

    private final long watchPeriodMillis;
    private long lastClickTime;

    public ClickGuard() {
        this(DEFAULT_WATCH_PERIOD_MILLIS);
    }

    public ClickGuard(long watchPeriodMillis) {
        this.watchPeriodMillis = watchPeriodMillis;
    }

    /** Starts the quiet period. */
    public void watch() {
        lastClickTime = SystemClock.elapsedRealtime();
    }

    /** True while a click made now would fall inside the quiet period. */
    public boolean isWatching() {
        return lastClickTime != 0 && SystemClock.elapsedRealtime() - lastClickTime < watchPeriodMillis;
    }

    public void rest() {
        lastClickTime = 0;
    }

    /**
     * A click listener that drops clicks while its guard is watching. onGuardedClick returns true
     * when the click was handled, which starts the guard's quiet period.
     */
    public static abstract class GuardedOnClickListener implements View.OnClickListener {

        private final ClickGuard guard;

        public GuardedOnClickListener() {
            this(new ClickGuard());
        }

        public GuardedOnClickListener(ClickGuard guard) {
            this.guard = guard;
        }

        public ClickGuard getClickGuard() {
            return guard;
        }

        @Override
        public final void onClick(View v) {
            if (guard.isWatching()) {
                return;
            }
            if (onGuardedClick(v)) {
                guard.watch();
            }
        }

        public abstract boolean onGuardedClick(View v);
    }
}
