/*
 * Stand-in for the phone's call log provider (CallLog.Calls, authority call_log), which
 * Robolectric lacks: one row per call, kept in SQLite and queried with CallLog.Calls' column names,
 * newest first unless the caller sorts otherwise. Changes are announced on
 * content://call_log/calls and content://call_log.
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Serves CallLog.Calls from one SQLite table through the PhoneStoreProvider helpers. Each URI form
 * becomes a where clause and argument on that table. Each insert, update or delete that changes a
 * row announces on both call-log URIs.
 */
public class PhoneCallLogProvider extends PhoneStoreProvider {

    public static final String AUTHORITY = CallLog.AUTHORITY;

    private static final int CALLS = 1;
    private static final int CALLS_ID = 2;
    private static final int CALLS_FILTER = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "calls", CALLS);
        MATCHER.addURI(AUTHORITY, "calls/#", CALLS_ID);
        MATCHER.addURI(AUTHORITY, "calls/filter/*", CALLS_FILTER);
    }

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1, post_dial_digits TEXT DEFAULT '', via_number TEXT DEFAULT '', date INTEGER, duration INTEGER DEFAULT 0, data_usage INTEGER, type INTEGER, features INTEGER DEFAULT 0, subscription_component_name TEXT, subscription_id TEXT, phone_account_address TEXT, phone_account_hidden INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, new INTEGER DEFAULT 1, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, voicemail_uri TEXT, is_read INTEGER DEFAULT 0, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT, normalized_number TEXT, photo_id INTEGER DEFAULT 0, photo_uri TEXT, formatted_number TEXT, transcription TEXT, last_modified INTEGER DEFAULT 0, add_for_all_users INTEGER DEFAULT 1)",
        };
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CALLS:
            case CALLS_FILTER:
                return CallLog.Calls.CONTENT_TYPE;
            case CALLS_ID:
                return CallLog.Calls.CONTENT_ITEM_TYPE;
            default:
                return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only the limit parameter is read. CallLog.Calls.OFFSET_PARAM_KEY, which the platform
        // provider adds to the LIMIT clause, is ignored here, so a paged query gets the first rows
        // again.
        String limit = uri.getQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY);
        switch (MATCHER.match(uri)) {
            case CALLS:
                return query("calls", projection, selection, selectionArgs, sortOrder, CallLog.Calls.DEFAULT_SORT_ORDER, limit);
            case CALLS_ID:
                return query("calls", projection, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()),
                        sortOrder, null, limit);
            case CALLS_FILTER:
                return query("calls", projection, and(selection, "substr(replace(normalized_number, '+', ''), -7)=?"),
                        args(selectionArgs, minMatch(uri.getLastPathSegment())), sortOrder,
                        CallLog.Calls.DEFAULT_SORT_ORDER, limit);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != CALLS) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (!row.containsKey(CallLog.Calls.DATE)) {
            row.put(CallLog.Calls.DATE, System.currentTimeMillis());
        }
        if (!row.containsKey(CallLog.Calls.CACHED_NORMALIZED_NUMBER)) {
            row.put(CallLog.Calls.CACHED_NORMALIZED_NUMBER, normalizeNumber(row.getAsString(CallLog.Calls.NUMBER)));
        }
        row.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis());
        long id = db().insert("calls", "_id", row);
        if (id < 0) {
            return null;
        }
        notifyChanged();
        return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CALLS:
                count = db().update("calls", values, selection, selectionArgs);
                break;
            case CALLS_ID:
                count = db().update("calls", values, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case CALLS:
                count = db().delete("calls", selection, selectionArgs);
                break;
            case CALLS_ID:
                count = db().delete("calls", and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        if (count > 0) {
            notifyChanged();
        }
        return count;
    }

    private void notifyChanged() {
        notifyChange(CallLog.Calls.CONTENT_URI, CallLog.CONTENT_URI);
    }
}
