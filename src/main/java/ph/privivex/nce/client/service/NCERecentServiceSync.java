/*
 * Keeps the app's local recents table in step with the device call log. Each start request runs
 * one comparison pass, on a worker thread unless the intent says otherwise. When the local row
 * count or date differs from the call log, rows flagged isVoopee='1' are deleted and the recents
 * are rebuilt; otherwise RecentsUtil.isSynced is set. Every pass ends by stopping the service and
 * setting RecentsDialog.contactsChanged.
 */
package ph.privivex.nce.client.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.CallLog;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.dialogs.RecentsDialog;
import ph.privivex.nce.calllogs.RecentsDb;
import ph.privivex.nce.calllogs.RecentsUtil;

public class NCERecentServiceSync extends Service {
    private static final String TAG = NCERecentServiceSync.class.getSimpleName();

    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        // The extra defaults to true, so an intent without it syncs on a new named thread; passing
        // false runs the sync on the thread that calls onStartCommand.
        if (startIntent.getBooleanExtra("needsThread", true)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    syncCallLogs();
                }
            }, "UpdateCallLogsListThread").start();
        } else {
            syncCallLogs();
        }

        // Not sticky: if the process is killed, the service stays stopped until it is started
        // again.
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only two checks decide whether to sync: equal row counts and equal dates. Example: 12
     * call-log rows and 12 local rows with matching dates take the synced branch; 13 against 12
     * triggers the rebuild.
     */
    private void syncCallLogs() {
        Cursor dbCursor;
        Cursor recentsCursor;
        int recentsCount = 0;
        int dbCount = 0;
        long dbDate = 0;
        long recentsDate = 0;
        dbCursor = RecentsDb.getCallLogsCursor();
        // Null projection, selection and sort order ask for every column and row in the provider's
        // default order. If the query returns null, the native count and date both stay 0.
        recentsCursor = VoopeeApplication.getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        if (recentsCursor != null) {
            recentsCount = recentsCursor.getCount();
        }
        dbCount = dbCursor.getCount();
        new StringBuilder("native count = ").append(recentsCount).append(" voopeeCount = ").append(dbCount);
        if (dbCursor.moveToFirst()) {
            dbDate = dbCursor.getLong(dbCursor.getColumnIndex("epochTime"));
        } else {
            boolean moveToLast = dbCursor.moveToLast();
            new StringBuilder("move to last on voopeeDB result = ").append(moveToLast);
        }
        // The last call-log row supplies the native date, which is compared against epochTime from
        // the first local row.
        if (recentsCursor != null && recentsCursor.moveToLast()) {
            recentsDate = recentsCursor.getLong(recentsCursor.getColumnIndex(CallLog.Calls.DATE));
        }

        // Rebuild the local recents only when they differ from the native call log
        if (recentsCount == dbCount && recentsDate == dbDate) {
            RecentsUtil.isSynced = true;
        } else {
            new StringBuilder("native count = ").append(recentsCount).append(" voopeeCount = ").append(dbCount);
            new StringBuilder("native date = ").append(recentsDate).append(" voopeeDate = ").append(dbDate);
            // Only rows flagged isVoopee='1' are removed before updateRecents refills the table
            // from RecentsDb.getRecents().
            RecentsDb.deleteWhere("isVoopee='1'");
            RecentsUtil.updateRecents(RecentsDb.getRecents(), getApplicationContext(), true);

        }
        if (dbCursor != null) {
            dbCursor.close();
        }
        if (recentsCursor != null) {
            recentsCursor.close();
        }

        // The service stops itself after each pass, whichever branch ran, so every sync needs a
        // fresh start request; contactsChanged is raised on every pass as well.
        Intent serviceSync = new Intent(VoopeeApplication.getAppContext(), NCERecentServiceSync.class);
        VoopeeApplication.getAppContext().stopService(serviceSync);
        RecentsDialog.contactsChanged = true;
    }
}
