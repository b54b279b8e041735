/*
 * Registers the stand-ins for the phone's own providers (contacts, SMS/MMS, call log) with
 * Robolectric and fills them with input for a run or a test, through the content resolver as any
 * app would write them. As on a phone, the activity manager reports the app's own task and the
 * package manager the app's signing certificate.
 */
package ph.privivex.nce.stubs.phone;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.Signature;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

public final class PhoneProviders {

    private PhoneProviders() {
    }

    /**
     * The phone keeps its stores (contacts, SMS/MMS, call log, media) as files in that folder, from
     * one run to the next, for the stand-ins registered after this; null: they are in memory.
     */
    public static void keepIn(java.io.File folder) {
        if (folder != null) {
            folder.mkdirs();
        }
        PhoneStoreProvider.keptIn = folder;
    }

    /** Registers the contacts, SMS/MMS and call log stand-ins; each test or run starts empty unless kept. */
    public static void register() {
        Robolectric.setupContentProvider(PhoneContactsProvider.class, PhoneContactsProvider.AUTHORITY);
        Robolectric.setupContentProvider(PhoneSmsMmsProvider.class, PhoneSmsMmsProvider.AUTHORITIES);
        Robolectric.setupContentProvider(PhoneCallLogProvider.class, PhoneCallLogProvider.AUTHORITY);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(),
                "ph.privivex.nce.HalfPriceAndroidClientActivity");
        Shadows.shadowOf((ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(app)
                .signatures = new Signature[]{new Signature(app.getBytes())};
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Adds a contact with a name and a mobile number; returns its contact id. */
    public static long addContact(String name, String number) {
        ContentResolver resolver = resolver();
        Uri raw = resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        long rawContactId = ContentUris.parseId(raw);

        ContentValues nameRow = new ContentValues();
        nameRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        nameRow.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        nameRow.put(StructuredName.DISPLAY_NAME, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, nameRow);

        ContentValues phoneRow = new ContentValues();
        phoneRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        phoneRow.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phoneRow.put(Phone.NUMBER, number);
        phoneRow.put(Phone.TYPE, Phone.TYPE_MOBILE);
        resolver.insert(ContactsContract.Data.CONTENT_URI, phoneRow);

        android.database.Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts.CONTACT_ID}, ContactsContract.RawContacts._ID + "=?",
                new String[]{String.valueOf(rawContactId)}, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /** Gives a contact a photo (the image bytes, e.g. a PNG). */
    public static void addPhoto(long contactId, byte[] photo) {
        ContentResolver resolver = resolver();
        android.database.Cursor cursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{ContactsContract.RawContacts._ID}, ContactsContract.RawContacts.CONTACT_ID + "=?",
                new String[]{String.valueOf(contactId)}, null);
        long rawContactId;
        try {
            cursor.moveToFirst();
            rawContactId = cursor.getLong(0);
        } finally {
            cursor.close();
        }
        ContentValues photoRow = new ContentValues();
        photoRow.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        photoRow.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        photoRow.put(Photo.PHOTO, photo);
        resolver.insert(ContactsContract.Data.CONTENT_URI, photoRow);
    }

    /**
     * Adds an SMS: type 1 received, 2 sent (Telephony.Sms.MESSAGE_TYPE_*). Messages of one address
     * share a conversation.
     */
    public static Uri addSms(String address, String body, int type, boolean read) {
        return addSms(address, body, type, read, System.currentTimeMillis());
    }

    public static Uri addSms(String address, String body, int type, boolean read, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("type", type);
        values.put("read", read ? 1 : 0);
        values.put("seen", read ? 1 : 0);
        values.put("date", date);
        values.put("date_sent", date);
        return resolver().insert(Uri.parse("content://sms"), values);
    }

    /**
     * Adds a call: type 1 incoming, 2 outgoing, 3 missed (CallLog.Calls.*_TYPE), date in epoch
     * milliseconds, duration in seconds.
     */
    public static Uri addCall(String number, int type, long date, long duration) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, duration);
        values.put(CallLog.Calls.NEW, type == CallLog.Calls.MISSED_TYPE ? 1 : 0);
        return resolver().insert(CallLog.Calls.CONTENT_URI, values);
    }
}
