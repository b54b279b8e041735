/*
 * Stand-in base for the phone's own content providers (contacts, SMS/MMS, call log, media) that
 * Robolectric lacks: a SQLite store per provider, queried with the caller's projection, selection
 * and sort order as the platform providers are. It is in memory, or a file of the folder the phone
 * keeps its stores in (PhoneProviders.keepIn).
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentProvider;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

abstract class PhoneStoreProvider extends ContentProvider {

    /** The folder the phone keeps its stores in; null: each store is in memory. */
    static File keptIn;

    private SQLiteOpenHelper helper;

    /** The statements that create the store's tables and views. */
    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        String file = keptIn == null ? null : new File(keptIn, getClass().getSimpleName() + ".db").getAbsolutePath();
        helper = new SQLiteOpenHelper(getContext(), file, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : schema()) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * Queries a table or view. "_count" in the projection is the number of matching rows, as the
     * platform providers answer it.
     */
    protected Cursor query(String table, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder, String defaultSortOrder, String limit) {
        if (projection != null) {
            projection = projection.clone();
            for (int i = 0; i < projection.length; i++) {
                if ("_count".equals(projection[i])) {
                    projection[i] = "COUNT(*) AS _count";
                    sortOrder = null;
                    defaultSortOrder = null;
                }
            }
        }
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(table);
        return builder.query(db(), projection, selection, selectionArgs, null, null,
                TextUtils.isEmpty(sortOrder) ? defaultSortOrder : sortOrder, limit);
    }

    protected void notifyChange(Uri... uris) {
        for (Uri uri : uris) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
    }

    protected static String and(String first, String second) {
        if (TextUtils.isEmpty(first)) {
            return second;
        }
        if (TextUtils.isEmpty(second)) {
            return first;
        }
        return "(" + first + ") AND (" + second + ")";
    }

    protected static String[] args(String[] first, String... second) {
        if (first == null || first.length == 0) {
            return second.length == 0 ? null : second;
        }
        String[] joined = new String[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /** The digits of a phone number, with a leading '+' kept. */
    protected static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (Character.isDigit(c) || (c == '+' && digits.length() == 0)) {
                digits.append(c);
            }
        }
        return digits.length() == 0 ? number : digits.toString();
    }

    /** The last seven digits, by which the platform matches numbers loosely. */
    protected static String minMatch(String number) {
        String digits = normalizeNumber(number);
        if (digits == null) {
            return "";
        }
        digits = digits.replace("+", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }
}
