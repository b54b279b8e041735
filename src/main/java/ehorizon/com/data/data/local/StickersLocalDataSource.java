/*
 * Keeps sticker groups and stickers in two SQLite tables behind one shared instance, reached
 * through Companion.getInstance. The outer queries and the two inner DAO classes all go through
 * db(), which uses the single helper's writable database. Every write to the stickers table (save,
 * setLocalPath, StickersDao.deleteAll, clearNewCount) clears stickerCache, so getSticker never
 * returns a row that was replaced or changed. save replaces both tables at once, and the DAOs
 * read, update and delete them afterwards.
 */
package ehorizon.com.data.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ehorizon.com.data.database.entity.local.StickersEntity;
import ehorizon.com.data.database.entity.local.StickersGroupEntity;

/**
 * The sticker groups and stickers kept on the device (database "stickers.db"), and a cache of
 * the stickers looked up by name.
 */
public class StickersLocalDataSource {

    /**
     * Holds the accessor for the shared instance.
     */
    public static final Companion Companion = new Companion();

    /**
     * Created on the first getInstance call and kept for the rest of the process.
     */
    private static StickersLocalDataSource instance;

    /**
     * The only helper, so all DAOs share one database connection.
     */
    private final Helper helper;
    public final StickersDao stickersDao;
    /** The same table as stickersDao. */
    public final StickersDao stickerDao;
    public final StickersGroupDao stickersGroupDao;
    /**
     * Keyed by the text given to getSticker, which may be a name or an image address. One sticker
     * can therefore sit under two keys.
     */
    public final Map<String, StickersEntity> stickerCache = new ConcurrentHashMap<>();

    private StickersLocalDataSource(Context context) {
        // The helper keeps the application context when there is one, and the passed context only
        // as a fallback.
        helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        stickersDao = new StickersDao();
        stickerDao = stickersDao;
        stickersGroupDao = new StickersGroupDao();
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Synchronized so that two concurrent first calls still create one instance. Later calls
         * ignore their context argument.
         */
        public synchronized StickersLocalDataSource getInstance(Context context) {
            if (instance == null) {
                instance = new StickersLocalDataSource(context);
            }
            return instance;
        }
    }

    /**
     * SQLiteOpenHelper opens the database once and then hands back the same one. On the first open
     * it runs onCreate or onUpgrade, so the tables exist before any query.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /** The sticker with this name, or whose image address is this text; null when none. */
    public StickersEntity getSticker(String text) {
        if (text == null) {
            return null;
        }
        // Only hits are cached. A text with no match queries the database again on every call.
        StickersEntity cached = stickerCache.get(text);
        if (cached != null) {
            return cached;
        }
        // Name is tried before image address. For example, "smile" matches a sticker's name, while
        // a full address falls through to the image_url lookup.
        StickersEntity sticker = stickersDao.findByName(text);
        if (sticker == null) {
            sticker = stickersDao.findOne("image_url = ?", text);
        }
        if (sticker != null) {
            stickerCache.put(text, sticker);
        }
        return sticker;
    }

    public StickersEntity getStickerById(String code) {
        return code == null ? null : stickersDao.findOne("code = ?", code);
    }

    /** The number of stickers not seen yet. */
    public int countNewStickers() {
        // is_new is 1 for every sticker written by StickerRepository.fetch, and clearNewCount sets
        // it back to 0 one group at a time.
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM stickers WHERE is_new = 1", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public int getStickerCount() {
        return stickersDao.count();
    }

    /** Replaces the groups and their stickers with the ones given. */
    public synchronized void save(List<StickersGroupEntity> groups, List<StickersEntity> stickers) {
        // Deletes and inserts run in one transaction. If any insert throws, endTransaction runs
        // without setTransactionSuccessful, so it rolls back and the old rows stay. Empty lists
        // leave both tables empty.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            db.delete("sticker_groups", null, null);
            db.delete("stickers", null, null);
            for (StickersGroupEntity group : groups) {
                ContentValues values = new ContentValues();
                values.put("name", group.name);
                values.put("ord", group.order);
                values.put("new_count", group.newCount);
                db.insert("sticker_groups", null, values);
            }
            for (StickersEntity sticker : stickers) {
                db.insert("stickers", null, stickersDao.values(sticker));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Cleared after the commit, because cached entries may describe rows that were just
        // deleted.
        stickerCache.clear();
    }

    public class StickersDao {

        /**
         * The row keeps imageUrl, or url when imageUrl is null. The four-argument StickersEntity
         * constructor sets both to the same value.
         */
        ContentValues values(StickersEntity sticker) {
            ContentValues values = new ContentValues();
            values.put("name", sticker.name);
            values.put("code", sticker.code);
            values.put("group_name", sticker.groupName);
            values.put("image_url", sticker.imageUrl != null ? sticker.imageUrl : sticker.url);
            values.put("local_path", sticker.localPath);
            values.put("is_new", sticker.isNew);
            return values;
        }

        /**
         * The query selects every column (null projection), so columns are found by name.
         * imagePath copies local_path, and stickerPath prefers the downloaded file over the image
         * address.
         */
        private StickersEntity read(Cursor c) {
            StickersEntity sticker = new StickersEntity(c.getString(c.getColumnIndex("name")),
                    c.getString(c.getColumnIndex("code")), c.getString(c.getColumnIndex("group_name")),
                    c.getString(c.getColumnIndex("image_url")));
            sticker.localPath = c.getString(c.getColumnIndex("local_path"));
            sticker.imagePath = sticker.localPath;
            sticker.stickerPath = sticker.localPath != null ? sticker.localPath : sticker.imageUrl;
            sticker.isNew = c.getInt(c.getColumnIndex("is_new"));
            return sticker;
        }

        StickersEntity findOne(String selection, String arg) {
            // The limit "1" returns only the first matching row. The argument is bound to the
            // single "?" in the selection.
            Cursor c = db().query("stickers", null, selection, new String[]{arg}, null, null, null, "1");
            try {
                return c.moveToFirst() ? read(c) : null;
            } finally {
                c.close();
            }
        }

        public StickersEntity findByName(String name) {
            return name == null ? null : findOne("name = ?", name);
        }

        public List<StickersEntity> findByGroup(String groupName) {
            List<StickersEntity> stickers = new ArrayList<>();
            // Ordered by _id, which is the order in which save inserted the stickers.
            Cursor c = db().query("stickers", null, "group_name = ?", new String[]{groupName}, null, null, "_id");
            try {
                while (c.moveToNext()) {
                    stickers.add(read(c));
                }
            } finally {
                c.close();
            }
            return stickers;
        }

        /**
         * Updates every row with this code, then clears the cache so getSticker returns the new
         * path.
         */
        public void setLocalPath(String code, String path) {
            ContentValues values = new ContentValues();
            values.put("local_path", path);
            db().update("stickers", values, "code = ?", new String[]{code});
            stickerCache.clear();
        }

        public int count() {
            Cursor c = db().rawQuery("SELECT COUNT(*) FROM stickers", null);
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }

        public void deleteAll() {
            db().delete("stickers", null, null);
            stickerCache.clear();
        }
    }

    public class StickersGroupDao {

        public List<StickersGroupEntity> getAll() {
            List<StickersGroupEntity> groups = new ArrayList<>();
            // The projection fixes the column order, so indices 0, 1 and 2 read name, ord and
            // new_count. Rows come sorted by ord.
            Cursor c = db().query("sticker_groups", new String[]{"name", "ord", "new_count"}, null, null, null, null, "ord");
            try {
                while (c.moveToNext()) {
                    groups.add(new StickersGroupEntity(c.getString(0), c.getInt(1), c.getInt(2)));
                }
            } finally {
                c.close();
            }
            return groups;
        }

        /** The group was seen: none of its stickers are new any more. */
        public void clearNewCount(String groupName) {
            // The two updates run separately, with no transaction around them.
            ContentValues values = new ContentValues();
            values.put("new_count", 0);
            db().update("sticker_groups", values, "name = ?", new String[]{groupName});
            ContentValues seen = new ContentValues();
            seen.put("is_new", 0);
            db().update("stickers", seen, "group_name = ?", new String[]{groupName});
            stickerCache.clear();
        }

        /**
         * The cache is not cleared here, because it only holds stickers.
         */
        public void deleteAll() {
            db().delete("sticker_groups", null, null);
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            // Version 1. Raising the number makes onUpgrade run on devices that already have the
            // database.
            super(context, "stickers.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS sticker_groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, ord INTEGER DEFAULT 0, new_count INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, code TEXT, group_name TEXT, image_url TEXT, local_path TEXT, is_new INTEGER DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Upgrading drops both tables, which loses the stored groups, stickers and download
            // paths, and then recreates them empty.
            db.execSQL("DROP TABLE IF EXISTS sticker_groups");
            db.execSQL("DROP TABLE IF EXISTS stickers");
            onCreate(db);
        }
    }
}
