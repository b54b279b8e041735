package ph.privivex.nce.client.service.impl;

import android.provider.ContactsContract;
import android.util.Log;

import java.util.List;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * Changes to the phone book's contacts (deleting them) and to what the app keeps about them, and
 * the credentials the contacts sync works with.
 */
public class NCEContactsServiceImpl {

    private static final String TAG = NCEContactsServiceImpl.class.getSimpleName();

    private static NCEContactsServiceImpl instance;

    private String user;
    private String password;

    private NCEContactsServiceImpl() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new NCEContactsServiceImpl();
        }
    }

    public static synchronized NCEContactsServiceImpl getInstance() {
        init();
        return instance;
    }

    /** Deletes the contact from the phone book and reads the phone book again. */
    public final void deleteContact(String contactId) {
        if (contactId == null) {
            return;
        }
        delete(contactId);
        ContactManager.refreshContacts();
    }

    /** Deletes each contact (by contact id) from the phone book and reads the phone book again. */
    public final void deleteByList(List<String> contactIds) {
        if (contactIds == null) {
            return;
        }
        for (String contactId : contactIds) {
            delete(contactId);
        }
        ContactManager.refreshContacts();
    }

    private static void delete(String contactId) {
        try {
            VoopeeApplication.getAppContext().getContentResolver().delete(ContactsContract.RawContacts.CONTENT_URI,
                    ContactsContract.RawContacts.CONTACT_ID + " = ?", new String[]{contactId});
        } catch (RuntimeException e) {
            Log.e(TAG, "deleting contact " + contactId, e);
        }
    }

    /** Forgets what the app keeps about the contacts: app users, moods, new sign-ups, favourites. */
    public final void clearContacts() {
        NCEDatabase.getWritableDb().delete("presence", null, null);
        NCEDatabase.getWritableDb().delete("presence_table", null, null);
        NCEDatabase.getWritableDb().delete("profile_pic", null, null);
        NCEDatabase.getWritableDb().delete("new_sign_up", null, null);
        NCEDatabase.getWritableDb().delete("nce_contacts", null, null);
        NCEDatabase.getWritableDb().delete("favorites", null, null);
        clearCache();
    }

    /** Drops the loaded contacts; the next sync reads them again. */
    public final void clearCache() {
        ContactManager.getInstance().contactsByNumber.clear();
        ContactManager.getInstance().contactsById.clear();
        ContactManager.getInstance().contactsMap.clear();
        ContactManager.getInstance().favorites.clear();
        ContactManager.getInstance().voopeeContactsById.clear();
        ContactManager.getInstance().voopeeNumbers.clear();
        ContactManager.getInstance().voopeeStatus.clear();
        ContactManager.getInstance().presenceByNumber.clear();
        ContactManager.getInstance().presenceByContactId.clear();
        ContactManager.getInstance().photoCache.evictAll();
        ContactManager.resetSync();
    }

    public final void setCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public final void setUser(String user, String password) {
        setCredentials(user, password);
    }
}
