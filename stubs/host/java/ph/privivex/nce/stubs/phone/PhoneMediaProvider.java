/*
 * Stand-in for the phone's media store provider (MediaStore, authority media), which Robolectric
 * lacks: the pictures and videos of the external volume, one row per file with its path (_data),
 * folder (bucket_display_name) and time, kept in SQLite and queried with MediaStore's column
 * names, newest first unless the caller sorts otherwise.
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class PhoneMediaProvider extends PhoneStoreProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
    }

    /** Registers the media store; each test or run starts empty. */
    public static void register() {
        Robolectric.setupContentProvider(PhoneMediaProvider.class, AUTHORITY);
    }

    /** Adds a picture file to the store, in the folder its directory names; returns its address. */
    public static Uri addImage(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    protected String[] schema() {
        String columns = " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT, bucket_id TEXT, "
                + "bucket_display_name TEXT, mime_type TEXT, _size INTEGER, date_added INTEGER, date_modified INTEGER, "
                + "date_taken INTEGER, duration INTEGER, width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0)";
        return new String[]{"CREATE TABLE images" + columns, "CREATE TABLE video" + columns};
    }

    private static String table(int match) {
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                return "images";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == IMAGES || match == VIDEO) {
            return "vnd.android.cursor.dir/" + table(match);
        }
        if (match == IMAGES_ID || match == VIDEO_ID) {
            Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null);
            try {
                return cursor.moveToFirst() ? cursor.getString(0) : null;
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == IMAGES_ID || match == VIDEO_ID) {
            return query(table, projection, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()),
                    sortOrder, null, null);
        }
        return query(table, projection, selection, selectionArgs, sortOrder, "date_added DESC", null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != IMAGES && match != VIDEO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db().insert(table(match), null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == IMAGES_ID || match == VIDEO_ID) {
            selection = and(selection, "_id=?");
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        }
        int count = db().update(table, values, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == IMAGES_ID || match == VIDEO_ID) {
            selection = and(selection, "_id=?");
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        }
        int count = db().delete(table, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
