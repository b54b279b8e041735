/*
 * Stores news items and reads them back newest first, by URL, or as counts of all and of unread
 * items. Every public method except reset and the bulk-insert wrappers calls init first; init asks
 * NCEDatabase to create the table once per process and records that in a flag, and reset clears
 * the flag so the next call checks again. Rows are matched by URL when marking read, renaming and
 * deleting, so all rows sharing a URL change together.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

/**
 * News items. read is "1" once the item was opened and "0" before.
 */
public class NewsTable {

	private static final String TAG = NewsTable.class.getSimpleName();

	/**
	 * True once the table check has run; read and written only under the class lock together with
	 * reset.
	 */
	private static boolean initialized;

	private static synchronized void init() {
		if (!initialized) {
			NCEDatabase.createTable("news");
			initialized = true;
		}
	}

	public static long insert(String title, String description, String url, String expiration, String action,
							  String read) {
		init();
		ContentValues values = new ContentValues();
		values.put("newsTitle", title);
		values.put("newsDesc", description);
		values.put("newsUrl", url);
		values.put("expiration", expiration);
		values.put("action", action);
		values.put("read", read);
		return NCEDatabase.getWritableDb().insert("news", null, values);
	}

	/**
	 * The arrays are parallel: index i of each belongs to the same item.
	 */
	public static void insertNews(String[] titles, String[] descriptions, String[] urls, String[] expirations,
								  String[] actions, String[] reads) {
		// Every array must be at least as long as titles, or an ArrayIndexOutOfBoundsException
		// stops the loop after the earlier items are already saved; each item is its own insert
		// with no transaction around them.
		for (int i = 0; i < titles.length; i++) {
			insert(titles[i], descriptions[i], urls[i], expirations[i], actions[i], reads[i]);
		}
	}

	public static void insertAll(String[] titles, String[] descriptions, String[] urls, String[] expirations,
								 String[] actions, String[] reads) {
		insertNews(titles, descriptions, urls, expirations, actions, reads);
	}

	public static Cursor getAllNews() {
		init();
		// Null columns returns every column, and _id DESC puts the latest insert first.
		return NCEDatabase.getReadableDb().query("news", null, null, null, null, null, "_id DESC");
	}

	public static Cursor queryByUrl(String url) {
		init();
		// String.valueOf turns a null url into the text "null", so a null argument never matches a
		// NULL newsUrl.
		return NCEDatabase.getReadableDb().query("news", null, "newsUrl=?", new String[]{String.valueOf(url)},
				null, null, null);
	}

	public static int getCount() {
		init();
		Cursor cursor = NCEDatabase.getReadableDb().rawQuery("SELECT COUNT(*) FROM news", null);
		return readCount(cursor);
	}

	/**
	 * One row, one column: the number of unread items.
	 */
	public static Cursor getCountCursor() {
		init();
		// Counts only rows whose read is exactly "0"; a NULL or any other value does not count as
		// unread.
		return NCEDatabase.getReadableDb().rawQuery("SELECT COUNT(*) FROM news WHERE read=?", new String[]{"0"});
	}

	public static int getUnreadCount() {
		init();
		return readCount(getCountCursor());
	}

	/**
	 * Closes the cursor it is given and returns 0 when that cursor is null or has no row.
	 */
	private static int readCount(Cursor cursor) {
		int count = 0;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public static void markAsRead(String url) {
		init();
		ContentValues values = new ContentValues();
		values.put("read", "1");
		// Marks every row with this URL as read, not only the first.
		NCEDatabase.getWritableDb().update("news", values, "newsUrl=?", new String[]{String.valueOf(url)});
	}

	public static void updateNewsUrl(String oldUrl, String newUrl) {
		init();
		ContentValues values = new ContentValues();
		values.put("newsUrl", newUrl);
		NCEDatabase.getWritableDb().update("news", values, "newsUrl=?", new String[]{String.valueOf(oldUrl)});
	}

	public static void deleteByUrl(String url) {
		init();
		try {
			NCEDatabase.getWritableDb().delete("news", "newsUrl=?", new String[]{String.valueOf(url)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteByAction(String action) {
		init();
		try {
			NCEDatabase.getWritableDb().delete("news", "action=?", new String[]{String.valueOf(action)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Forgets the table check, so the next use runs it again.
	 */
	public static synchronized void reset() {
		initialized = false;
	}
}
