/*
 * Stand-in for the phone's sync manager: runs a sync that the app requested with
 * ContentResolver.requestSync (Robolectric records the request) through the sync adapter service
 * that the app's manifest declares (action android.content.SyncAdapter), as the phone does: the
 * service is bound, told to start the sync for the account and authority, and the adapter
 * performs it on its own thread.
 */
package ph.privivex.nce.stubs.phone;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Service;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PhoneSyncManager {

    private PhoneSyncManager() {
    }

    /**
     * Runs the sync requested for an account of the type and the authority, if one was requested
     * and not run yet. True when a sync ran to its end within the timeout.
     */
    public static boolean runRequestedSync(String accountType, String authority, long timeoutMs) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Account account : AccountManager.get(app).getAccountsByType(accountType)) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
            if (status == null || status.syncRequests == 0) {
                continue;
            }
            status.syncRequests--;
            Bundle extras = status.syncExtras != null ? status.syncExtras : new Bundle();
            return sync(app, account, authority, extras, timeoutMs);
        }
        return false;
    }

    private static boolean sync(Application app, Account account, String authority, Bundle extras, long timeoutMs)
            throws Exception {
        Intent bind = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
        if (services.isEmpty()) {
            return false;
        }
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), bind).create();
        try {
            IBinder binder = controller.get().onBind(bind);
            final CountDownLatch finished = new CountDownLatch(1);
            // the sync manager calls as the system
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            try {
                ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
                    @Override
                    public void sendHeartbeat() throws RemoteException {
                    }

                    @Override
                    public void onFinished(SyncResult result) throws RemoteException {
                        finished.countDown();
                    }
                }, authority, account, extras);
            } finally {
                ShadowBinder.setCallingUid(Process.myUid());
            }
            return finished.await(timeoutMs, TimeUnit.MILLISECONDS);
        } finally {
            controller.destroy();
        }
    }
}
