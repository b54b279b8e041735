package ph.privivex.nce.call;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click arriving within the debounce interval of the
 * first, so a double tap toggles only once.
 */
public abstract class DebouncedOnClickListener implements View.OnClickListener {
    private static final long MINIMUM_INTERVAL_MS = 500;
    private long lastClickTime = 0;

    public abstract void onDebouncedClick();

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MINIMUM_INTERVAL_MS) {
            return;
        }
        lastClickTime = now;
        onDebouncedClick();
    }
}
