package ph.privivex.nce.database.observers;

import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.service.NCERecentServiceSync;

/**
 * Watches the phone's call log and brings the recents up to date with it through
 * NCERecentServiceSync, once a burst of changes has settled.
 */
public class NCENativeRecentsContentObserver extends ContentObserver {
    private static final String TAG = NCENativeRecentsContentObserver.class.getSimpleName();

    private static final long SYNC_DELAY_MS = 500;

    private static NCENativeRecentsContentObserver instance;
    private final Handler handler;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            Intent recentSyncService = new Intent(VoopeeApplication.getAppContext(), NCERecentServiceSync.class);
            recentSyncService.putExtra("needsThread", true);
            try {
                VoopeeApplication.getAppContext().startService(recentSyncService);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    private NCENativeRecentsContentObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    /**
     * The first call must come from a thread with a Looper; the sync is started on that thread.
     */
    public static synchronized NCENativeRecentsContentObserver getInstance() {
        if (instance == null) {
            instance = new NCENativeRecentsContentObserver(new Handler());
        }
        return instance;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, SYNC_DELAY_MS);
    }
}
