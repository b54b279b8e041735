/*
 * Queues contacts provider operations through add, then execute sends them all in one applyBatch
 * to the contacts authority and empties the queue. Callers add first and execute once.
 */
package ph.privivex.nce.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects contacts provider operations (built by ContactOperations) and applies them in one
 * batch.
 */
public class BatchOperation {

    private static final String TAG = BatchOperation.class.getSimpleName();

    private final ContentResolver resolver;
    /**
     * Package-visible, so classes in this package can reach the queue directly.
     */
    final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        this.resolver = resolver;
    }

    public final void add(ContentProviderOperation operation) {
        operations.add(operation);
    }

    /** Applies the collected operations and clears them. */
    public final void execute() {
        // An empty queue skips the provider call.
        if (operations.size() == 0) {
            return;
        }
        try {
            resolver.applyBatch(ContactsContract.AUTHORITY, operations);
        } catch (OperationApplicationException e) {
            // Failures are only logged, not rethrown, so the caller cannot tell whether the batch
            // applied.
            Log.e(TAG, "applying the batch failed", e);
        } catch (RemoteException e) {
            Log.e(TAG, "applying the batch failed", e);
        }
        // The queue is cleared after success or a caught failure alike, so failed operations are
        // dropped and the object is ready for a new batch.
        operations.clear();
    }
}
