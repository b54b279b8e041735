package ph.privivex.nce.database.observers;

import android.database.ContentObserver;
import android.os.Handler;

import ph.privivex.nce.client.service.impl.NCESmsSyncServiceImpl;

/**
 * Watches the phone's SMS store and copies new native messages into the app's messages, once a
 * burst of changes has settled.
 */
public class NCENativeMmsSmsObserver extends ContentObserver {
    private static final String TAG = NCENativeMmsSmsObserver.class.getSimpleName();

    /**
     * Changes closer together than this are copied in one pass.
     */
    private static final long SYNC_DELAY_MS = 500;

    private final Handler handler;

    private final Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            NCESmsSyncServiceImpl.getInstance().syncSms("type <> 3", false, false);
        }
    };

    public NCENativeMmsSmsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        handler.removeCallbacks(syncRunnable);
        handler.postDelayed(syncRunnable, SYNC_DELAY_MS);
    }
}
