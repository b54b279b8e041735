package ph.privivex.nce.sync.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import ph.privivex.nce.R;

/**
 * Builds the content provider operations that write a raw contact and its
 * data rows (phone number, group membership, profile) into a batch.
 */
public class ContactOperations {
    final ContentValues values;
    final BatchOperation batchOperation;
    /**
     * Only the first operation a ContactOperations instance adds may yield. commit() clears this
     * flag after using it.
     */
    boolean yieldAllowed = true;
    /**
     * Every insert this class builds carries the sync-adapter flag.
     */
    boolean isSyncAdapter = true;
    private final Context context;
    private long rawContactId;
    private boolean isRawContact;
    /**
     * Index of the raw contact insert within the batch, used as the back
     * reference for the data rows added afterwards.
     */
    private int rawContactBackRef;

    /**
     * Creates a new ContactOperations class for insertion into a new raw contact.
     *
     * @param context The Authenticators Context
     * @param syncId  The source id for this contact
     * @param accountName The account the raw contact belongs to
     * @param batchOperation A batch helper
     */
    public static ContactOperations forNewRawContact(Context context, long syncId, String accountName,
                                                     BatchOperation batchOperation) {
        return new ContactOperations(context, syncId, accountName, batchOperation);
    }

    /**
     * Creates a new ContactOperations class for updating an existing raw contact.
     *
     * @param context The Authenticators Context
     * @param rawContactId  The raw contact Id for this entry
     * @param batchOperation A batch helper
     */
    public static ContactOperations forExistingRawContact(Context context, long rawContactId,
                                                          BatchOperation batchOperation) {
        return new ContactOperations(context, rawContactId, batchOperation);
    }

    private ContactOperations(Context context, BatchOperation batchOperation) {
        this.values = new ContentValues();
        this.context = context;
        this.batchOperation = batchOperation;
    }

    /**
     * Constructor for inserting new RawContacts
     *
     * @param context The Authenticators Context
     * @param syncId  The source id for this contact
     */
    private ContactOperations(Context context, long syncId, String accountName , BatchOperation batchOperation) {
        this(context, batchOperation);
        // Read before the insert is added, so it equals that insert's index in the batch. For
        // example, with 5 operations already queued the index is 5. No operations may be removed
        // before the batch is applied, or the back reference points elsewhere.
        this.rawContactBackRef = this.batchOperation.operations.size();
        this.isRawContact = true;
        // The raw contact insert is itself built with yield allowed. The first data row committed
        // afterwards also yields.
        values.put(RawContacts.SOURCE_ID, syncId);
        values.put(RawContacts.ACCOUNT_TYPE , "ph.privivex.nce.sync");
        values.put(RawContacts.ACCOUNT_NAME , accountName);
        final ContentProviderOperation.Builder builder =
                newInsertBuilder(RawContacts.CONTENT_URI, this.isSyncAdapter, true)
                        .withValues(values);
        this.batchOperation.add(builder.build());
    }

    /**
     * Constructor for updating or inserting Contact coordinates
     *
     * @param context The Authenticators Context
     * @param rawContactId  The raw contact Id for this entry
     */
    private ContactOperations(Context context, long rawContactId,
                              BatchOperation batchOperation) {
        this(context, batchOperation);
        this.isRawContact = false;
        this.rawContactId = rawContactId;
    }

    public final ContactOperations withPhoneNumber(String phoneNumber) {
        // values is shared by all rows, so it is cleared first to keep fields from the previous
        // row out of this one.
        values.clear();
        // A null or empty number adds no row, but chaining still works.
        if (!TextUtils.isEmpty(phoneNumber)) {
            values.put(ContactsContract.Data.DATA1, phoneNumber);
            // With TYPE_CUSTOM, DATA3 is read as the phone's custom label.
            values.put(ContactsContract.Data.DATA2 , Phone.TYPE_CUSTOM);
            values.put(ContactsContract.Data.DATA3 , "Voopee");
            values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            commit();
        }

        return this;
    }

    public final ContactOperations withGroupMembership(long id) {
        values.clear();
        values.put(GroupMembership.GROUP_ROW_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
        commit();
        return this;
    }
    /**
     * Adds a nce profile operation to the operation list
     *
     * @param userId The user ID stored in the profile row; nothing is added when it is 0
     *
     * @return this instance
     */
    public final ContactOperations withProfile(long userId) {
        values.clear();
        // A user ID of 0 adds no profile row.
        if (userId != 0) {
            values.put(ContactsContract.Data.DATA1, userId);
            values.put(ContactsContract.Data.DATA2,
                    context.getString(R.string.call_profile));
            values.put(ContactsContract.Data.DATA3,
                    context.getString(2131625524));
            values.put(ContactsContract.Data.MIMETYPE, "vnd.android.cursor.item/vnd.voopee.profile");
            commit();
        }
        return this;
    }

    /**
     * Rows for a new raw contact get RAW_CONTACT_ID from the back reference to its insert result.
     * Rows for an existing raw contact get the stored id.
     */
    final void commit() {
        if (!this.isRawContact) {
            values.put(Data.RAW_CONTACT_ID, rawContactId);
        }
        final ContentProviderOperation.Builder builder = newInsertBuilder(Data.CONTENT_URI,
                this.isSyncAdapter, this.yieldAllowed);
        builder.withValues(values);
        if (isRawContact) {
            builder.withValueBackReference(Data.RAW_CONTACT_ID, this.rawContactBackRef);
        }

        // Later rows for this contact never yield, so all of them stay in the same yield span.
        this.yieldAllowed = false;
        batchOperation.add(builder.build());
    }



    private static ContentProviderOperation.Builder newInsertBuilder(Uri uri, boolean isSyncOperation,
                                                                     boolean yield) {
        return ContentProviderOperation.newInsert(
                withSyncAdapterFlag(uri, isSyncOperation)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newUpdateBuilder(Uri uri, boolean isSyncOperation,
                                                                    boolean yield) {
        return ContentProviderOperation.newUpdate(
                withSyncAdapterFlag(uri, isSyncOperation)).withYieldAllowed(yield);
    }

    public static ContentProviderOperation.Builder newDeleteBuilder(Uri uri) {
        // Deletes are always flagged as sync-adapter operations and always allow yielding.
        return ContentProviderOperation.newDelete(withSyncAdapterFlag(uri, true)).withYieldAllowed
                (true);
    }

    /**
     * The CALLER_IS_SYNCADAPTER parameter tells the contacts provider the change comes from a sync
     * adapter. For example, raw contact deletes then remove rows instead of only marking them
     * deleted.
     */
    private static Uri withSyncAdapterFlag(Uri uri, boolean isSyncOperation) {
        return isSyncOperation ?
               uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()
                               : uri;
    }

}
