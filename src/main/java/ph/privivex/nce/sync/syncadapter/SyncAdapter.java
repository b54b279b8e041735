/*
 * Runs each sync pass by resetting two static flags and queuing a subscribe action for the
 * presence-sync job service, so no real work happens on the sync thread. The account, extras,
 * authority and provider are not used, and the sync result is never filled in.
 */
package ph.privivex.nce.sync.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.NCEPresenceSync;
import ph.privivex.nce.database.observers.ContactsContentObserver;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	/**
	 * Set up the sync adapter
	 */
	public SyncAdapter(Context context) {
		/*
		 * Initialize automatically, no parallel syncs
		 */
		super(context, true);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
	    ContentProviderClient provider, SyncResult syncResult) {
		// Both static resets happen before the job is queued, so the queued work sees them already
		// cleared.
		NCEPresenceSync.lastPresence = "";
		ContactsContentObserver.updatePending = false;
			Intent intent= new Intent(VoopeeApplication.getAppContext(),
					NCEPresenceSync.class);
			intent.setAction("ph.privivex.nce.ACTION_SUBSCRIBE");
			// Passed as false on every sync. The service decides what this flag changes.
			intent.putExtra("sendSubscribe",false);
			try {
				// The work is queued under job id 2. enqueueWork can throw IllegalStateException,
				// which is only logged, so the sync still returns normally.
				JobIntentService.enqueueWork(VoopeeApplication.getAppContext(),  NCEPresenceSync.class, 2 ,intent);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
	}
}
