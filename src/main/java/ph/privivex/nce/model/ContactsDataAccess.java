package ph.privivex.nce.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;

/**
 * Reads phone numbers and names from the phone's contacts.
 */
public class ContactsDataAccess {

    private static final String TAG = ContactsDataAccess.class.getSimpleName();

    /**
     * Set while the phonebook has to be read again for the presence subscriptions.
     */
    public static boolean needsQueryPhonebook = true;

    private static ContactsDataAccess instance;

    private ContactsDataAccess() {
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new ContactsDataAccess();
        }
        needsQueryPhonebook = true;
    }

    private static ContentResolver resolver() {
        return VoopeeApplication.getAppContext().getContentResolver();
    }

    public static synchronized ContactsDataAccess getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    /**
     * Hands the callback every phonebook number once, as "number\0name" with the number
     * normalized and the name the SIP presence server knows the contact by (its number); null if
     * the phonebook cannot be read.
     */
    public final void loadContacts(Callback<String[]> callback) {
        Cursor cursor = resolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (cursor == null) {
            callback.onResult(null);
            return;
        }
        Set<String> numbers = new LinkedHashSet<String>();
        ArrayList<String> entries = new ArrayList<String>();
        try {
            while (cursor.moveToNext()) {
                String number = StringUtils.normalizeNumber(cursor.getString(0));
                if (TextUtils.isEmpty(number) || !numbers.add(number)) {
                    continue;
                }
                entries.add(number + "\0" + number);
            }
        } finally {
            cursor.close();
        }
        callback.onResult(entries.toArray(new String[entries.size()]));
    }

    /**
     * The phone's contact for a number: {name, number, contact id, phone id, number type, label},
     * or null when no contact has it.
     */
    public final Object[] lookup(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = resolver().query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.DATA_ID, ContactsContract.PhoneLookup.TYPE,
                ContactsContract.PhoneLookup.LABEL}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new Object[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getString(5)};
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps each number of a ";" separated address list to {name, number, contact id (an Integer,
     * -1 for none)}, keyed by the phone id; a number no contact has is keyed by itself and named by
     * itself. The own number is left out: the screens show this user apart.
     */
    public final ConcurrentHashMap<String, Object[]> loadContactMap(String address) {
        ConcurrentHashMap<String, Object[]> map = new ConcurrentHashMap<String, Object[]>();
        if (TextUtils.isEmpty(address)) {
            return map;
        }
        for (String part : address.split(";")) {
            String number = part.trim();
            if (TextUtils.isEmpty(number) || StringUtils.normalizeNumber(number)
                    .equals(StringUtils.normalizeNumber(Common.getInstance().getMyNumber()))) {
                continue;
            }
            Object[] contact = lookup(number);
            if (contact != null && contact[3] != null) {
                map.put((String) contact[3], new Object[]{contact[0], number, Integer.valueOf((String) contact[2])});
            } else {
                map.put(number, new Object[]{number, number, -1});
            }
        }
        return map;
    }

    public static ConcurrentHashMap<String, Object[]> getContactMappings(String address) {
        return getInstance().loadContactMap(address);
    }
}
