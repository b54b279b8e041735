/*
 * Stand-in for the phone's SMS/MMS store (Telephony: authorities sms, mms and mms-sms), which
 * Robolectric lacks: SMS by folder, MMS with their parts and addresses, conversations (threads)
 * made from the recipients' canonical addresses, the mixed SMS/MMS conversation list, kept in
 * SQLite and queried with Telephony's column names. Changes are announced on content://sms,
 * content://mms, content://mms-sms and content://mms-sms/conversations.
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Serves the sms, mms and mms-sms authorities from SQLite tables plus two views: messages merges
 * SMS rows with MMS rows, scaling MMS dates from seconds to milliseconds and taking address and
 * text from addr and part, and conversations keeps each thread's newest message. An SMS inserted
 * without thread_id gets the thread whose recipient_ids equal the ascending, space-joined
 * canonical-address ids, created when none matches. Each insert that stores a row, and each update
 * or delete that changes one, recounts threads, drops those left empty and notifies the four
 * shared URIs. Deletes also remove parts and addresses whose MMS is gone.
 */
public class PhoneSmsMmsProvider extends PhoneStoreProvider {

    public static final String AUTHORITIES = "sms;mms;mms-sms";

    public static final Uri SMS_URI = Uri.parse("content://sms");
    public static final Uri MMS_URI = Uri.parse("content://mms");
    public static final Uri MMS_SMS_URI = Uri.parse("content://mms-sms/");
    public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms/conversations");

    private static final int SMS = 1;
    private static final int SMS_ID = 2;
    private static final int SMS_FOLDER = 3;
    private static final int SMS_FOLDER_ID = 4;
    private static final int SMS_CONVERSATIONS = 5;
    private static final int SMS_CONVERSATIONS_ID = 6;
    private static final int MMS = 10;
    private static final int MMS_ID = 11;
    private static final int MMS_FOLDER = 12;
    private static final int MMS_FOLDER_ID = 13;
    private static final int MMS_PART = 14;
    private static final int MMS_PART_ID = 15;
    private static final int MMS_ID_PART = 16;
    private static final int MMS_ID_ADDR = 17;
    private static final int CONVERSATIONS = 20;
    private static final int CONVERSATIONS_ID = 21;
    private static final int THREAD_ID = 22;
    private static final int CANONICAL_ADDRESSES = 23;

    /** SMS folders by their type, MMS boxes by their msg_box. */
    private static final String[] SMS_FOLDERS = {null, "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final String[] MMS_BOXES = {null, "inbox", "sent", "drafts", "outbox"};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "conversations", SMS_CONVERSATIONS);
        MATCHER.addURI("sms", "conversations/#", SMS_CONVERSATIONS_ID);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("sms", "*", SMS_FOLDER);
        MATCHER.addURI("sms", "*/#", SMS_FOLDER_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "part", MMS_PART);
        MATCHER.addURI("mms", "part/#", MMS_PART_ID);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "#/part", MMS_ID_PART);
        MATCHER.addURI("mms", "#/addr", MMS_ID_ADDR);
        MATCHER.addURI("mms", "*", MMS_FOLDER);
        MATCHER.addURI("mms", "*/#", MMS_FOLDER_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATIONS_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)",
                "CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)",
                "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0, creator TEXT, seen INTEGER DEFAULT 0)",
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0, m_id TEXT, sub TEXT, sub_cs INTEGER, ct_t TEXT, ct_l TEXT, exp INTEGER, m_cls TEXT, m_type INTEGER, v INTEGER, m_size INTEGER, pri INTEGER, rr INTEGER, rpt_a INTEGER, resp_st INTEGER, st INTEGER, tr_id TEXT, retr_st INTEGER, retr_txt TEXT, retr_txt_cs INTEGER, read_status INTEGER, ct_cls INTEGER, resp_txt TEXT, d_tm INTEGER, d_rpt INTEGER, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, creator TEXT, text_only INTEGER DEFAULT 0)",
                "CREATE TABLE part (_id INTEGER PRIMARY KEY AUTOINCREMENT, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT, name TEXT, chset INTEGER, cd TEXT, fn TEXT, cid TEXT, cl TEXT, ctt_s INTEGER, ctt_t TEXT, _data TEXT, text TEXT)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, contact_id INTEGER, address TEXT, type INTEGER, charset INTEGER)",
                // both kinds of message in one list; MMS dates are seconds, shown as milliseconds
                "CREATE VIEW messages AS"
                        + " SELECT _id, thread_id, address, body, date, date_sent, read, seen, type, NULL AS msg_box, status,"
                        + " subject AS sub, NULL AS ct_t, NULL AS m_type, person, locked, error_code, sub_id,"
                        + " 'sms' AS transport_type FROM sms"
                        + " UNION ALL"
                        + " SELECT p._id, p.thread_id,"
                        + " (SELECT a.address FROM addr a WHERE a.msg_id = p._id AND a.type = (CASE p.msg_box WHEN 1 THEN 137 ELSE 151 END) LIMIT 1),"
                        + " (SELECT t.text FROM part t WHERE t.mid = p._id AND t.ct = 'text/plain' LIMIT 1),"
                        + " p.date * 1000, p.date_sent * 1000, p.read, p.seen, NULL, p.msg_box, p.st, p.sub, p.ct_t, p.m_type,"
                        + " NULL, p.locked, NULL, p.sub_id, 'mms' FROM pdu p",
                "CREATE VIEW conversations AS SELECT * FROM messages m WHERE m.date ="
                        + " (SELECT MAX(n.date) FROM messages n WHERE n.thread_id = m.thread_id) GROUP BY m.thread_id",
        };
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_FOLDER:
            case SMS_CONVERSATIONS_ID:
                return "vnd.android.cursor.dir/sms";
            case SMS_ID:
            case SMS_FOLDER_ID:
                return "vnd.android.cursor.item/sms";
            case SMS_CONVERSATIONS:
            case CONVERSATIONS:
                return "vnd.android-dir/mms-sms";
            case MMS:
            case MMS_FOLDER:
                return "vnd.android-dir/mms";
            case MMS_ID:
            case MMS_FOLDER_ID:
                return "vnd.android/mms";
            default:
                return null;
        }
    }

    private static int folder(String[] folders, String name) {
        for (int i = 1; i < folders.length; i++) {
            if (folders[i].equals(name)) {
                return i;
            }
        }
        throw new IllegalArgumentException("Unknown folder " + name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String limit = uri.getQueryParameter("limit");
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS:
                return query("sms", projection, selection, selectionArgs, sortOrder, "date DESC", limit);
            case SMS_ID:
                return query("sms", projection, and(selection, "_id=?"), args(selectionArgs, segments.get(0)),
                        sortOrder, null, limit);
            case SMS_FOLDER:
                return query("sms", projection, and(selection, "type=?"),
                        args(selectionArgs, String.valueOf(folder(SMS_FOLDERS, segments.get(0)))), sortOrder,
                        "date DESC", limit);
            case SMS_FOLDER_ID:
                return query("sms", projection, and(selection, "type=? AND _id=?"),
                        args(selectionArgs, String.valueOf(folder(SMS_FOLDERS, segments.get(0))), segments.get(1)),
                        sortOrder, null, limit);
            case SMS_CONVERSATIONS:
                return query("(SELECT s.thread_id AS thread_id, COUNT(*) AS msg_count, (SELECT l.body FROM sms l"
                                + " WHERE l.thread_id = s.thread_id ORDER BY l.date DESC LIMIT 1) AS snippet,"
                                + " MAX(s.date) AS date FROM sms s GROUP BY s.thread_id)", projection, selection,
                        selectionArgs, sortOrder, "date DESC", limit);
            case SMS_CONVERSATIONS_ID:
                return query("sms", projection, and(selection, "thread_id=?"), args(selectionArgs, segments.get(1)),
                        sortOrder, "date DESC", limit);
            case MMS:
                return query("pdu", projection, selection, selectionArgs, sortOrder, "date DESC", limit);
            case MMS_ID:
                return query("pdu", projection, and(selection, "_id=?"), args(selectionArgs, segments.get(0)),
                        sortOrder, null, limit);
            case MMS_FOLDER:
                return query("pdu", projection, and(selection, "msg_box=?"),
                        args(selectionArgs, String.valueOf(folder(MMS_BOXES, segments.get(0)))), sortOrder,
                        "date DESC", limit);
            case MMS_FOLDER_ID:
                return query("pdu", projection, and(selection, "msg_box=? AND _id=?"),
                        args(selectionArgs, String.valueOf(folder(MMS_BOXES, segments.get(0))), segments.get(1)),
                        sortOrder, null, limit);
            case MMS_PART:
                return query("part", projection, selection, selectionArgs, sortOrder, "seq ASC", limit);
            case MMS_PART_ID:
                return query("part", projection, and(selection, "_id=?"), args(selectionArgs, segments.get(1)),
                        sortOrder, null, limit);
            case MMS_ID_PART:
                return query("part", projection, and(selection, "mid=?"), args(selectionArgs, segments.get(0)),
                        sortOrder, "seq ASC", limit);
            case MMS_ID_ADDR:
                return query("addr", projection, and(selection, "msg_id=?"), args(selectionArgs, segments.get(0)),
                        sortOrder, null, limit);
            case CONVERSATIONS:
                if ("true".equals(uri.getQueryParameter("simple"))) {
                    return query("threads", projection, selection, selectionArgs, sortOrder, "date DESC", limit);
                }
                return query("conversations", projection, selection, selectionArgs, sortOrder, "date DESC", limit);
            case CONVERSATIONS_ID:
                return query("messages", projection, and(selection, "thread_id=?"),
                        args(selectionArgs, segments.get(1)), sortOrder, "date ASC", limit);
            case THREAD_ID:
                List<String> recipients = uri.getQueryParameters("recipient");
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
                cursor.addRow(new Object[]{getOrCreateThreadId(db(), recipients)});
                return cursor;
            case CANONICAL_ADDRESSES:
                return query("canonical_addresses", projection, selection, selectionArgs, sortOrder, null, limit);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = db();
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        List<String> segments = uri.getPathSegments();
        Uri result;
        long id;
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_FOLDER:
                if (MATCHER.match(uri) == SMS_FOLDER) {
                    row.put("type", folder(SMS_FOLDERS, segments.get(0)));
                }
                if (!row.containsKey("type")) {
                    row.put("type", 1);
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis());
                }
                if (!row.containsKey("read")) {
                    row.put("read", row.getAsInteger("type") == 1 ? 0 : 1);
                }
                if (row.getAsLong("thread_id") == null) {
                    row.put("thread_id", getOrCreateThreadId(db,
                            Collections.singletonList(String.valueOf(row.getAsString("address")))));
                }
                id = db.insert("sms", "_id", row);
                result = ContentUris.withAppendedId(SMS_URI, id);
                break;
            case MMS:
            case MMS_FOLDER:
                if (MATCHER.match(uri) == MMS_FOLDER) {
                    row.put("msg_box", folder(MMS_BOXES, segments.get(0)));
                }
                if (!row.containsKey("date")) {
                    row.put("date", System.currentTimeMillis() / 1000);
                }
                id = db.insert("pdu", "_id", row);
                result = ContentUris.withAppendedId(MMS_URI, id);
                break;
            case MMS_ID_PART:
                row.put("mid", segments.get(0));
                id = db.insert("part", "_id", row);
                result = Uri.parse("content://mms/part/" + id);
                break;
            case MMS_ID_ADDR:
                row.put("msg_id", segments.get(0));
                id = db.insert("addr", "_id", row);
                result = Uri.parse("content://mms/" + segments.get(0) + "/addr/" + id);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        if (id < 0) {
            return null;
        }
        refreshThreads(db);
        notifyChanged(result);
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String[] target = target(uri, selection, selectionArgs);
        int count = db().update(target[0], values, target[1], targetArgs(target, selectionArgs));
        if (count > 0) {
            refreshThreads(db());
            notifyChanged(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = db();
        int count;
        if (MATCHER.match(uri) == CONVERSATIONS_ID || MATCHER.match(uri) == SMS_CONVERSATIONS_ID) {
            String threadId = uri.getPathSegments().get(1);
            count = db.delete("sms", and(selection, "thread_id=?"), args(selectionArgs, threadId));
            if (MATCHER.match(uri) == CONVERSATIONS_ID) {
                count += db.delete("pdu", and(selection, "thread_id=?"), args(selectionArgs, threadId));
            }
        } else {
            String[] target = target(uri, selection, selectionArgs);
            count = db.delete(target[0], target[1], targetArgs(target, selectionArgs));
        }
        if (count > 0) {
            db.delete("part", "mid NOT IN (SELECT _id FROM pdu)", null);
            db.delete("addr", "msg_id NOT IN (SELECT _id FROM pdu)", null);
            refreshThreads(db);
            notifyChanged(uri);
        }
        return count;
    }

    /**
     * The table, the where clause and the where clause's own arguments (from index 2) of an
     * update or delete URI.
     */
    private String[] target(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case SMS:
                return new String[]{"sms", selection};
            case SMS_ID:
                return new String[]{"sms", and(selection, "_id=?"), segments.get(0)};
            case SMS_FOLDER:
                return new String[]{"sms", and(selection, "type=?"), String.valueOf(folder(SMS_FOLDERS, segments.get(0)))};
            case SMS_FOLDER_ID:
                return new String[]{"sms", and(selection, "_id=?"), segments.get(1)};
            case MMS:
                return new String[]{"pdu", selection};
            case MMS_ID:
                return new String[]{"pdu", and(selection, "_id=?"), segments.get(0)};
            case MMS_FOLDER:
                return new String[]{"pdu", and(selection, "msg_box=?"), String.valueOf(folder(MMS_BOXES, segments.get(0)))};
            case MMS_FOLDER_ID:
                return new String[]{"pdu", and(selection, "_id=?"), segments.get(1)};
            case MMS_PART:
                return new String[]{"part", selection};
            case MMS_PART_ID:
                return new String[]{"part", and(selection, "_id=?"), segments.get(1)};
            case CONVERSATIONS:
                return new String[]{"threads", selection};
            default:
                throw new IllegalArgumentException("Cannot change " + uri);
        }
    }

    private static String[] targetArgs(String[] target, String[] selectionArgs) {
        String[] own = new String[target.length - 2];
        System.arraycopy(target, 2, own, 0, own.length);
        return args(selectionArgs, own);
    }

    /**
     * The conversation of exactly these recipients, made when missing; recipients are matched by
     * their canonical (digits only) address.
     */
    private long getOrCreateThreadId(SQLiteDatabase db, List<String> recipients) {
        TreeSet<Long> ids = new TreeSet<Long>();
        for (String recipient : recipients) {
            String address = normalizeNumber(recipient);
            Cursor cursor = db.rawQuery("SELECT _id FROM canonical_addresses WHERE address=?", new String[]{address});
            try {
                if (cursor.moveToFirst()) {
                    ids.add(cursor.getLong(0));
                    continue;
                }
            } finally {
                cursor.close();
            }
            ContentValues canonical = new ContentValues();
            canonical.put("address", address);
            ids.add(db.insert("canonical_addresses", "_id", canonical));
        }
        List<String> parts = new ArrayList<String>();
        for (Long id : ids) {
            parts.add(String.valueOf(id));
        }
        String recipientIds = TextUtils.join(" ", parts);
        Cursor cursor = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[]{recipientIds});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues thread = new ContentValues();
        thread.put("recipient_ids", recipientIds);
        thread.put("date", System.currentTimeMillis());
        return db.insert("threads", "_id", thread);
    }

    /** Brings every conversation's count, snippet, date and read flag in line with its messages. */
    private static void refreshThreads(SQLiteDatabase db) {
        String latest = " FROM messages m WHERE m.thread_id = threads._id ORDER BY m.date DESC LIMIT 1)";
        db.execSQL("UPDATE threads SET"
                + " message_count = (SELECT COUNT(*) FROM messages m WHERE m.thread_id = threads._id),"
                + " snippet = (SELECT m.body" + latest + ","
                + " date = COALESCE((SELECT m.date" + latest + ", date),"
                + " read = (SELECT COUNT(*) FROM messages m WHERE m.thread_id = threads._id AND m.read = 0) = 0");
        db.execSQL("DELETE FROM threads WHERE message_count = 0");
    }

    private void notifyChanged(Uri uri) {
        notifyChange(uri, SMS_URI, MMS_URI, MMS_SMS_URI, CONVERSATIONS_URI);
    }
}
