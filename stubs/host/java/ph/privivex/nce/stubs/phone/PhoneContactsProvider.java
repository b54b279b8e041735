/*
 * Stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * which Robolectric lacks: raw contacts, one aggregate contact per raw contact, data rows (names,
 * phone numbers, photos, e-mail, group memberships), groups and phone lookup, kept in SQLite and
 * queried with ContactsContract's column names. Changes are announced on the authority and on the
 * contacts, raw contacts, data, phones and groups URIs.
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

/**
 * Serves ContactsContract from SQLite tables and views through the PhoneStoreProvider helpers.
 * Most queries read views that join data and raw contacts to their contact, and the contacts and
 * data views hide raw contacts marked deleted. Writes go to the tables. Each raw-contact or data
 * insert re-derives its contact's name, photo and phone flag through refreshContact. Any update or
 * delete that changes rows re-derives every contact, then announces the change.
 */
public class PhoneContactsProvider extends PhoneStoreProvider {

    public static final String AUTHORITY = ContactsContract.AUTHORITY;

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_DATA = 3;
    private static final int CONTACTS_ID_PHOTO = 4;
    private static final int CONTACTS_FILTER = 5;
    private static final int CONTACTS_LOOKUP = 6;
    private static final int CONTACTS_LOOKUP_ID = 7;
    private static final int RAW_CONTACTS = 10;
    private static final int RAW_CONTACTS_ID = 11;
    private static final int RAW_CONTACTS_ID_DATA = 12;
    private static final int DATA = 20;
    private static final int DATA_ID = 21;
    private static final int PHONES = 22;
    private static final int PHONES_ID = 23;
    private static final int PHONES_FILTER = 24;
    private static final int EMAILS = 25;
    private static final int EMAILS_ID = 26;
    private static final int GROUPS = 30;
    private static final int GROUPS_ID = 31;
    private static final int PHONE_LOOKUP = 40;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "contacts/#/data", CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
        MATCHER.addURI(AUTHORITY, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(AUTHORITY, "data", DATA);
        MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
        MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
        MATCHER.addURI(AUTHORITY, "data/emails/#", EMAILS_ID);
        MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(AUTHORITY, "groups", GROUPS);
        MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
        MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    /** The contact columns that the contacts and data views share. */
    private static final String CONTACT_COLUMNS =
            "c.display_name AS display_name, c.display_name AS display_name_primary,"
                    + " c.display_name_alt AS display_name_alt, c.display_name AS sort_key,"
                    + " c.display_name_alt AS sort_key_alt, c.display_name_source AS display_name_source,"
                    + " NULL AS phonetic_name, c.photo_id AS photo_id, NULL AS photo_file_id,"
                    + " CASE WHEN c.photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_uri,"
                    + " CASE WHEN c.photo_id IS NULL THEN NULL ELSE 'content://com.android.contacts/contacts/' || c._id || '/photo' END AS photo_thumb_uri,"
                    + " c.lookup AS lookup, c.has_phone_number AS has_phone_number, c.starred AS starred,"
                    + " c.pinned AS pinned, c.times_contacted AS times_contacted,"
                    + " c.last_time_contacted AS last_time_contacted, c.custom_ringtone AS custom_ringtone,"
                    + " c.send_to_voicemail AS send_to_voicemail, 1 AS in_visible_group, 1 AS in_default_directory,"
                    + " 0 AS is_user_profile, NULL AS contact_presence, NULL AS contact_chat_capability,"
                    + " NULL AS contact_status, NULL AS contact_status_ts, NULL AS contact_status_res_package,"
                    + " NULL AS contact_status_label, NULL AS contact_status_icon,"
                    + " c.contact_last_updated_timestamp AS contact_last_updated_timestamp,"
                    + " c.name_raw_contact_id AS name_raw_contact_id";

    /**
     * Some view columns are fixed. in_visible_group and in_default_directory are always 1, and
     * presence and status are always null, where the platform derives them from group visibility,
     * directories and presence data.
     */
    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, aggregation_mode INTEGER DEFAULT 0, display_name TEXT, display_name_alt TEXT, display_name_source INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
                "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER, display_name TEXT, display_name_alt TEXT, display_name_source INTEGER DEFAULT 0, photo_id INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, starred INTEGER DEFAULT 0, pinned INTEGER DEFAULT 0, has_phone_number INTEGER DEFAULT 0, lookup TEXT, contact_last_updated_timestamp INTEGER)",
                "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0, is_read_only INTEGER DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
                "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, data_set TEXT, sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 0, title TEXT, notes TEXT, system_id TEXT, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1, should_sync INTEGER DEFAULT 1, auto_add INTEGER DEFAULT 0, favorites INTEGER DEFAULT 0, group_is_read_only INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)",
                "CREATE VIEW view_contacts AS SELECT c._id AS _id, " + CONTACT_COLUMNS
                        + " FROM contacts c WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = c._id AND r.deleted = 0)",
                "CREATE VIEW view_raw_contacts AS SELECT r.*, r.display_name AS display_name_primary,"
                        + " r.display_name AS sort_key FROM raw_contacts r",
                "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.mimetype AS mimetype,"
                        + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, d.data_version AS data_version,"
                        + " d.is_read_only AS is_read_only, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
                        + " d.data5 AS data5, d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9,"
                        + " d.data10 AS data10, d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14,"
                        + " d.data15 AS data15, d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2,"
                        + " d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4, r.contact_id AS contact_id,"
                        + " r.account_name AS account_name, r.account_type AS account_type, r.data_set AS data_set,"
                        + " r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, r.deleted AS deleted,"
                        + " NULL AS mode, NULL AS status, " + CONTACT_COLUMNS
                        + " FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id JOIN contacts c ON r.contact_id = c._id"
                        + " WHERE r.deleted = 0",
                "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, _id AS data_id, lookup,"
                        + " display_name, display_name_alt, photo_id, photo_uri, photo_thumb_uri, in_visible_group,"
                        + " in_default_directory, has_phone_number, starred, custom_ringtone, send_to_voicemail,"
                        + " contact_presence, contact_status, contact_status_ts, contact_status_label, data1 AS number,"
                        + " data2 AS type, data3 AS label, data4 AS normalized_number, data4 FROM view_data"
                        + " WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
        };
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
            case CONTACTS_FILTER:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID:
                return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
            case DATA:
            case CONTACTS_ID_DATA:
            case RAW_CONTACTS_ID_DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            case PHONES:
            case PHONES_FILTER:
                return Phone.CONTENT_TYPE;
            case PHONES_ID:
                return Phone.CONTENT_ITEM_TYPE;
            case EMAILS:
                return Email.CONTENT_TYPE;
            case EMAILS_ID:
                return Email.CONTENT_ITEM_TYPE;
            case DATA_ID:
            case CONTACTS_ID_PHOTO:
                String mimeType = null;
                Cursor cursor = query(uri, new String[]{"mimetype"}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        mimeType = cursor.getString(0);
                    }
                    cursor.close();
                }
                return mimeType;
            case GROUPS:
                return ContactsContract.Groups.CONTENT_TYPE;
            case GROUPS_ID:
                return ContactsContract.Groups.CONTENT_ITEM_TYPE;
            case PHONE_LOOKUP:
                return Phone.CONTENT_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        String id;
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return query("view_contacts", projection, selection, selectionArgs, sortOrder, "display_name ASC", limit);
            case CONTACTS_ID:
            // The lookup key segment is ignored and only the trailing id is matched. The platform
            // checks the key against that contact and falls back to looking up by key when they
            // disagree.
            case CONTACTS_LOOKUP_ID:
                return query("view_contacts", projection, and(selection, "_id=?"),
                        args(selectionArgs, uri.getLastPathSegment()), sortOrder, null, limit);
            case CONTACTS_LOOKUP:
                return query("view_contacts", projection, and(selection, "lookup=?"),
                        args(selectionArgs, uri.getLastPathSegment()), sortOrder, null, limit);
            // Matches the text anywhere in display_name, while the platform matches the start of
            // name tokens. A fragment from inside a word therefore finds contacts here that it
            // would not find on a device.
            case CONTACTS_FILTER:
                String filter = uri.getPathSegments().size() > 2 ? uri.getLastPathSegment() : "";
                return query("view_contacts", projection, and(selection, "display_name LIKE ?"),
                        args(selectionArgs, "%" + filter + "%"), sortOrder, "display_name ASC", limit);
            case CONTACTS_ID_DATA:
                return query("view_data", projection, and(selection, "contact_id=?"),
                        args(selectionArgs, uri.getPathSegments().get(1)), sortOrder, null, limit);
            case CONTACTS_ID_PHOTO:
                return query("view_data", projection, and(selection, "_id=(SELECT photo_id FROM contacts WHERE _id=?)"),
                        args(selectionArgs, uri.getPathSegments().get(1)), sortOrder, null, limit);
            case RAW_CONTACTS:
                return query("view_raw_contacts", projection, selection, selectionArgs, sortOrder, null, limit);
            case RAW_CONTACTS_ID:
                return query("view_raw_contacts", projection, and(selection, "_id=?"),
                        args(selectionArgs, uri.getLastPathSegment()), sortOrder, null, limit);
            case RAW_CONTACTS_ID_DATA:
                return query("view_data", projection, and(selection, "raw_contact_id=?"),
                        args(selectionArgs, uri.getPathSegments().get(1)), sortOrder, null, limit);
            case DATA:
                return query("view_data", projection, selection, selectionArgs, sortOrder, null, limit);
            case DATA_ID:
                return query("view_data", projection, and(selection, "_id=?"),
                        args(selectionArgs, uri.getLastPathSegment()), sortOrder, null, limit);
            case PHONES:
                return query("view_data", projection, and(selection, "mimetype=?"),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE), sortOrder, "display_name ASC", limit);
            case PHONES_ID:
                return query("view_data", projection, and(selection, "mimetype=? AND _id=?"),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE, uri.getLastPathSegment()), sortOrder, null, limit);
            case PHONES_FILTER:
                String text = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                return query("view_data", projection,
                        and(selection, "mimetype=? AND (display_name LIKE ? OR data4 LIKE ?)"),
                        args(selectionArgs, Phone.CONTENT_ITEM_TYPE, "%" + text + "%",
                                "%" + normalizeNumber(text) + "%"), sortOrder, "display_name ASC", limit);
            case EMAILS:
                return query("view_data", projection, and(selection, "mimetype=?"),
                        args(selectionArgs, Email.CONTENT_ITEM_TYPE), sortOrder, "display_name ASC", limit);
            case EMAILS_ID:
                return query("view_data", projection, and(selection, "mimetype=? AND _id=?"),
                        args(selectionArgs, Email.CONTENT_ITEM_TYPE, uri.getLastPathSegment()), sortOrder, null, limit);
            case GROUPS:
                return query("groups", projection, selection, selectionArgs, sortOrder, null, limit);
            case GROUPS_ID:
                return query("groups", projection, and(selection, "_id=?"),
                        args(selectionArgs, uri.getLastPathSegment()), sortOrder, null, limit);
            case PHONE_LOOKUP:
                // an exact number first, else the same last seven digits
                String number = uri.getLastPathSegment();
                Cursor exact = query("view_phone_lookup", projection, and(selection, "data4=?"),
                        args(selectionArgs, normalizeNumber(number)), sortOrder, null, limit);
                if (exact.getCount() > 0) {
                    return exact;
                }
                exact.close();
                return query("view_phone_lookup", projection, and(selection, "substr(replace(data4, '+', ''), -7)=?"),
                        args(selectionArgs, minMatch(number)), sortOrder, null, limit);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = db();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        long id;
        Uri result;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                row.remove("contact_id");
                id = db.insert("raw_contacts", "_id", row);
                ContentValues contact = new ContentValues();
                contact.put("name_raw_contact_id", id);
                contact.put("lookup", "0r" + id);
                long contactId = db.insert("contacts", "_id", contact);
                ContentValues link = new ContentValues();
                link.put("contact_id", contactId);
                db.update("raw_contacts", link, "_id=?", new String[]{String.valueOf(id)});
                refreshContact(db, contactId);
                result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
                break;
            case RAW_CONTACTS_ID_DATA:
                row.put("raw_contact_id", uri.getPathSegments().get(1));
                // fall through
            case DATA:
            case PHONES:
            case EMAILS:
                if (MATCHER.match(uri) == PHONES) {
                    row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                } else if (MATCHER.match(uri) == EMAILS) {
                    row.put("mimetype", Email.CONTENT_ITEM_TYPE);
                }
                if (row.getAsLong("raw_contact_id") == null) {
                    throw new IllegalArgumentException("raw_contact_id is required");
                }
                normalize(row);
                id = db.insert("data", "_id", row);
                refreshContact(db, contactOfRawContact(db, row.getAsLong("raw_contact_id")));
                result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
                break;
            case GROUPS:
                id = db.insert("groups", "_id", row);
                result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, id);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChanged();
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        ContentValues row = new ContentValues(values);
        int count;
        switch (MATCHER.match(uri)) {
            // Writes the given columns to the contacts table only. The platform copies starred,
            // ringtone and voicemail settings to the contact's raw contacts, which keep their old
            // values here.
            case CONTACTS:
                count = db.update("contacts", row, selection, selectionArgs);
                break;
            case CONTACTS_ID:
                count = db.update("contacts", row, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            case RAW_CONTACTS:
                count = db.update("raw_contacts", row, selection, selectionArgs);
                break;
            case RAW_CONTACTS_ID:
                count = db.update("raw_contacts", row, and(selection, "_id=?"),
                        args(selectionArgs, uri.getLastPathSegment()));
                break;
            case DATA:
            case PHONES:
            case EMAILS:
                normalize(row);
                count = db.update("data", row, selection, selectionArgs);
                break;
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
                normalize(row);
                count = db.update("data", row, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            case GROUPS:
                count = db.update("groups", row, selection, selectionArgs);
                break;
            case GROUPS_ID:
                count = db.update("groups", row, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            refreshAllContacts(db);
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        int count;
        switch (MATCHER.match(uri)) {
            // Here and for raw contacts below, rows are removed outright. The platform, unless the
            // caller is a sync adapter, marks raw contacts that belong to an account as deleted so
            // the deletion can sync. ContactsContract.CALLER_IS_SYNCADAPTER is not read here.
            case CONTACTS:
            case CONTACTS_ID:
                String where = MATCHER.match(uri) == CONTACTS_ID ? and(selection, "_id=?") : selection;
                String[] whereArgs = MATCHER.match(uri) == CONTACTS_ID
                        ? args(selectionArgs, uri.getLastPathSegment()) : selectionArgs;
                String contacts = "SELECT _id FROM contacts" + (TextUtils.isEmpty(where) ? "" : " WHERE " + where);
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + contacts + "))",
                        whereArgs);
                db.delete("raw_contacts", "contact_id IN (" + contacts + ")", whereArgs);
                count = db.delete("contacts", where, whereArgs);
                break;
            case RAW_CONTACTS:
            case RAW_CONTACTS_ID:
                String rawWhere = MATCHER.match(uri) == RAW_CONTACTS_ID ? and(selection, "_id=?") : selection;
                String[] rawArgs = MATCHER.match(uri) == RAW_CONTACTS_ID
                        ? args(selectionArgs, uri.getLastPathSegment()) : selectionArgs;
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts"
                        + (TextUtils.isEmpty(rawWhere) ? "" : " WHERE " + rawWhere) + ")", rawArgs);
                count = db.delete("raw_contacts", rawWhere, rawArgs);
                db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                break;
            case DATA:
            case PHONES:
            case EMAILS:
                count = db.delete("data", selection, selectionArgs);
                break;
            case DATA_ID:
            case PHONES_ID:
            case EMAILS_ID:
                count = db.delete("data", and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            case GROUPS:
                count = db.delete("groups", selection, selectionArgs);
                break;
            case GROUPS_ID:
                count = db.delete("groups", and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            refreshAllContacts(db);
            notifyChanged();
        }
        return count;
    }

    /** Phone rows keep the number's digits in data4, as the platform keeps the normalized number. */
    private static void normalize(ContentValues row) {
        if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype")) && row.containsKey("data1")
                && !row.containsKey("data4")) {
            row.put("data4", normalizeNumber(row.getAsString("data1")));
        }
    }

    private static long contactOfRawContact(SQLiteDatabase db, long rawContactId) {
        Cursor cursor = db.rawQuery("SELECT contact_id FROM raw_contacts WHERE _id=?",
                new String[]{String.valueOf(rawContactId)});
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            cursor.close();
        }
    }

    private void refreshAllContacts(SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("SELECT _id FROM contacts", null);
        try {
            while (cursor.moveToNext()) {
                refreshContact(db, cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Derives a contact's display name (structured name, else organization, phone, e-mail), photo
     * and phone flag from its data rows, as the platform aggregator does.
     */
    private void refreshContact(SQLiteDatabase db, long contactId) {
        if (contactId < 0) {
            return;
        }
        String[] id = new String[]{String.valueOf(contactId)};
        String rows = " FROM data d JOIN raw_contacts r ON d.raw_contact_id=r._id WHERE r.contact_id=? AND r.deleted=0";
        String name = null;
        String alt = null;
        int source = 0;
        // Nicknames are not among the sources. The platform ranks a nickname
        // (DisplayNameSources.NICKNAME, 35) between a structured name and an organization.
        String[][] sources = new String[][]{
                {StructuredName.CONTENT_ITEM_TYPE, "40"}, {Organization.CONTENT_ITEM_TYPE, "30"},
                {Phone.CONTENT_ITEM_TYPE, "20"}, {Email.CONTENT_ITEM_TYPE, "10"}};
        for (String[] kind : sources) {
            // A structured name counts only when data1 is set. The platform builds the display
            // name from the given and family names when data1 is absent, so such a row names
            // nobody here.
            Cursor cursor = db.rawQuery("SELECT d.data1, d.data2, d.data3" + rows
                    + " AND d.mimetype=? AND d.data1 IS NOT NULL ORDER BY d.is_primary DESC, d._id LIMIT 1",
                    new String[]{id[0], kind[0]});
            try {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                    source = Integer.parseInt(kind[1]);
                    if (StructuredName.CONTENT_ITEM_TYPE.equals(kind[0]) && cursor.getString(2) != null) {
                        alt = cursor.getString(2) + (cursor.getString(1) != null ? ", " + cursor.getString(1) : "");
                    }
                }
            } finally {
                cursor.close();
            }
            if (name != null) {
                break;
            }
        }
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("display_name_alt", alt != null ? alt : name);
        values.put("display_name_source", source);
        values.put("has_phone_number", count(db, "SELECT COUNT(*)" + rows + " AND d.mimetype=?",
                id[0], Phone.CONTENT_ITEM_TYPE) > 0 ? 1 : 0);
        Cursor photo = db.rawQuery("SELECT d._id" + rows + " AND d.mimetype=? AND d.data15 IS NOT NULL LIMIT 1",
                new String[]{id[0], Photo.CONTENT_ITEM_TYPE});
        try {
            if (photo.moveToFirst()) {
                values.put("photo_id", photo.getLong(0));
            } else {
                values.putNull("photo_id");
            }
        } finally {
            photo.close();
        }
        values.put("contact_last_updated_timestamp", System.currentTimeMillis());
        db.update("contacts", values, "_id=?", id);
        ContentValues raw = new ContentValues();
        raw.put("display_name", name);
        raw.put("display_name_alt", alt != null ? alt : name);
        raw.put("display_name_source", source);
        db.update("raw_contacts", raw, "contact_id=?", id);
    }

    private static long count(SQLiteDatabase db, String sql, String... args) {
        Cursor cursor = db.rawQuery(sql, args);
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private void notifyChanged() {
        notifyChange(ContactsContract.AUTHORITY_URI, ContactsContract.Contacts.CONTENT_URI,
                ContactsContract.RawContacts.CONTENT_URI, ContactsContract.Data.CONTENT_URI, Phone.CONTENT_URI,
                ContactsContract.Groups.CONTENT_URI);
    }

}
