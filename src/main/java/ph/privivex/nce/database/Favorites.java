package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteConstraintException;

/**
 * Favourite contacts, keyed by the contact id in _id.
 */
public class Favorites {

	private static final String TAG = Favorites.class.getSimpleName();

	public static void add(String contactId) {
		ContentValues values = new ContentValues();
		values.put("_id", contactId);
		values.put("date", System.currentTimeMillis());
		NCEDatabase.getWritableDb().insertWithOnConflict("favorites", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The condition is a raw WHERE clause; null deletes every favourite.
	 */
	public static void delete(String condition) {
		try {
			NCEDatabase.getWritableDb().delete("favorites", condition, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static Cursor getFavorites() {
		return NCEDatabase.getReadableDb().query("favorites", null, null, null, null, null, "date ASC");
	}
}
