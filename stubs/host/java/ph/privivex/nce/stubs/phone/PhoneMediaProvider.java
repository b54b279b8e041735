/*
 * Stand-in for the phone's media store provider (MediaStore, authority media), which Robolectric
 * lacks: the pictures and videos of the external volume, one row per file with its path (_data),
 * folder (bucket_display_name) and time, kept in SQLite and queried with MediaStore's column
 * names, newest first unless the caller sorts otherwise; and the audio of each volume (its rows
 * kept apart by volume_name), where the internal volume holds the phone's own ringtones, sound
 * files that register() writes, as RingtoneManager lists them and the media player plays them. A
 * row's address opens its file, and the "scan_file" call (MediaStore.scanFile, which Android makes
 * when an app hands a file:// address to another app) adds a file to the store and answers its
 * address.
 */
package ph.privivex.nce.stubs.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;

public class PhoneMediaProvider extends PhoneStoreProvider {

    public static final String AUTHORITY = MediaStore.AUTHORITY;

    private static final int IMAGES = 1;
    private static final int IMAGES_ID = 2;
    private static final int VIDEO = 3;
    private static final int VIDEO_ID = 4;
    private static final int AUDIO = 5;
    private static final int AUDIO_ID = 6;

    /** The phone's own ringtones: title and pitch (Hz) of each. */
    private static final Object[][] RINGTONES = {{"Chime", 880}, {"Marimba", 660}, {"Pulse", 440}};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGES_ID);
        MATCHER.addURI(AUTHORITY, "*/video/media", VIDEO);
        MATCHER.addURI(AUTHORITY, "*/video/media/#", VIDEO_ID);
        MATCHER.addURI(AUTHORITY, "*/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "*/audio/media/#", AUDIO_ID);
    }

    /**
     * Registers the media store; each test or run starts with no pictures or videos (unless kept,
     * PhoneProviders.keepIn) and with the phone's ringtones on the internal volume, written afresh
     * under the rows they keep.
     */
    public static void register() {
        Robolectric.setupContentProvider(PhoneMediaProvider.class, AUTHORITY);
        // The ringtone files are written to a temporary folder of the test run, not to the phone's
        // system media folder, so their _data paths differ from a phone's.
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("system-media-audio-ringtones").toFile();
        for (Object[] ringtone : RINGTONES) {
            String title = (String) ringtone[0];
            File file = new File(dir, title + ".wav");
            writeTone(file, (Integer) ringtone[1]);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getPath());
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Audio.Media.TITLE, title);
            values.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(title));
            values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
            values.put(MediaStore.Audio.Media.DURATION, 1000);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, 1);
            Uri internal = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
            Uri tone;
            if (RuntimeEnvironment.getApplication().getContentResolver().update(internal,
                    values, MediaStore.Audio.Media.TITLE + "=?", new String[]{title}) == 0) {
                tone = RuntimeEnvironment.getApplication().getContentResolver().insert(internal, values);
            } else {
                try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(internal,
                        new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.TITLE + "=?", new String[]{title}, null)) {
                    c.moveToFirst();
                    tone = ContentUris.withAppendedId(internal, c.getLong(0));
                }
            }
            // the phone's media player plays it
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), tone),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    /** A one-second tone of that pitch, as 8 kHz 8-bit mono PCM in a WAV file. */
    private static void writeTone(File file, int hz) {
        int rate = 8000;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + rate));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 8));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(rate));
            for (int i = 0; i < rate; i++) {
                out.writeByte((int) (128 + 100 * Math.sin(2 * Math.PI * hz * i / rate)));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Adds a picture file to the store, in the folder its directory names; returns its address. */
    public static Uri addImage(File file) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        // Every picture added here is typed image/jpeg whatever the file holds, whereas the
        // phone's media scanner takes the type from the file itself.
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
        return new String[]{"CREATE TABLE images" + columns, "CREATE TABLE video" + columns,
                "CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT, "
                        + "_display_name TEXT, bucket_display_name TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT, mime_type TEXT, "
                        + "_size INTEGER, date_added INTEGER, date_modified INTEGER, duration INTEGER, "
                        + "is_ringtone INTEGER DEFAULT 0, is_notification INTEGER DEFAULT 0, "
                        + "is_alarm INTEGER DEFAULT 0, is_music INTEGER DEFAULT 0)"};
    }

    private static String table(int match) {
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                return "images";
            case VIDEO:
            case VIDEO_ID:
                return "video";
            case AUDIO:
            case AUDIO_ID:
                return "audio";
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == IMAGES || match == VIDEO || match == AUDIO) {
            return "vnd.android.cursor.dir/" + table(match);
        }
        if (match == IMAGES_ID || match == VIDEO_ID || match == AUDIO_ID) {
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
        if (match == AUDIO || match == AUDIO_ID) {
            selection = and(selection, "volume_name=?");
            selectionArgs = args(selectionArgs, uri.getPathSegments().get(0));
        }
        if (match == IMAGES_ID || match == VIDEO_ID || match == AUDIO_ID) {
            return query(table, projection, and(selection, "_id=?"), args(selectionArgs, uri.getLastPathSegment()),
                    sortOrder, null, null);
        }
        return query(table, projection, selection, selectionArgs, sortOrder, "date_added DESC", null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != IMAGES && match != VIDEO && match != AUDIO) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        ContentValues row = values == null ? new ContentValues() : new ContentValues(values);
        if (match == AUDIO) {
            row.put(MediaStore.MediaColumns.VOLUME_NAME, uri.getPathSegments().get(0));
        }
        if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        long id = db().insert(table(match), null, row);
        Uri inserted = ContentUris.withAppendedId(uri, id);
        notifyChange(uri);
        return inserted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = MATCHER.match(uri);
        if (match != IMAGES_ID && match != VIDEO_ID && match != AUDIO_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        Cursor cursor = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException("No entry for " + uri);
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        } finally {
            cursor.close();
        }
    }

    /** "scan_file": the file at that path is in the store (added if new); the answer holds its address. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        Uri table = null;
        if (type != null && type.startsWith("image/")) {
            table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        } else if (type != null && type.startsWith("video/")) {
            table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        } else if (type != null && type.startsWith("audio/")) {
            table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        Bundle out = new Bundle();
        if (table == null) {
            return out;
        }
        Cursor cursor = query(table, new String[]{MediaStore.MediaColumns._ID}, MediaStore.MediaColumns.DATA + "=?",
                new String[]{file.getPath()}, null);
        try {
            if (cursor.moveToFirst()) {
                out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(table, cursor.getLong(0)));
                return out;
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, type);
        values.put(MediaStore.MediaColumns.DATE_ADDED, file.lastModified() / 1000);
        out.putParcelable(Intent.EXTRA_STREAM, insert(table, values));
        return out;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (match == AUDIO || match == AUDIO_ID) {
            selection = and(selection, "volume_name=?");
            selectionArgs = args(selectionArgs, uri.getPathSegments().get(0));
        }
        if (match == IMAGES_ID || match == VIDEO_ID || match == AUDIO_ID) {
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
        if (match == AUDIO || match == AUDIO_ID) {
            selection = and(selection, "volume_name=?");
            selectionArgs = args(selectionArgs, uri.getPathSegments().get(0));
        }
        if (match == IMAGES_ID || match == VIDEO_ID || match == AUDIO_ID) {
            selection = and(selection, "_id=?");
            selectionArgs = args(selectionArgs, uri.getLastPathSegment());
        }
        int count = db().delete(table, selection, selectionArgs);
        notifyChange(uri);
        return count;
    }
}
