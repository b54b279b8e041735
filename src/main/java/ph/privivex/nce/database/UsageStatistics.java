/*
 * Keeps one counter row per month, action and details, reading the row and then updating or
 * inserting it on each record call.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Counts each action with its details per month ("M-yyyy").
 */
public class UsageStatistics {

	private static final String TAG = UsageStatistics.class.getSimpleName();

	/**
	 * Synchronized so two threads cannot both miss the row and insert it twice; the first call for
	 * a triple inserts count 1, the second finds that row and writes 2.
	 */
	public static synchronized void record(String yearMonth, String action, String details) {
		SQLiteDatabase db = NCEDatabase.getWritableDb();
		String selection = "year_month=? AND action=? AND details=?";
		// Null parts become the text "null", so a null argument and the string "null" share one
		// row, stored as that text.
		String[] args = new String[]{String.valueOf(yearMonth), String.valueOf(action), String.valueOf(details)};
		Cursor cursor = db.query("usage_statistics", new String[]{"_id", "count"}, selection, args, null, null, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				ContentValues values = new ContentValues();
				// Reads count at index 1 of the two-column projection and writes it back plus one,
				// targeting the row by the _id at index 0.
				values.put("count", cursor.getInt(1) + 1);
				db.update("usage_statistics", values, "_id=?", new String[]{cursor.getString(0)});
			} else {
				ContentValues values = new ContentValues();
				values.put("year_month", args[0]);
				values.put("action", args[1]);
				values.put("details", args[2]);
				values.put("count", 1);
				db.insert("usage_statistics", null, values);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
