/*
 * Stores and reads debug log records in benggal_logs. insertLog stamps each row with the current
 * time in milliseconds, getLogs returns all rows newest first, and getLogById returns the row with
 * that _id.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

/**
 * Saved debug logs. Readers take columns by index: 1 description, 2 reference, 3 email, 4 path.
 */
public class BenggalTable {

	public static int insertLog(String reference, String description, String email, String path) {
		ContentValues values = new ContentValues();
		values.put("description", description);
		values.put("reference", reference);
		values.put("email", email);
		values.put("path", path);
		// The date stamp is what orders getLogs, so a log inserted later is listed earlier.
		values.put("date", System.currentTimeMillis());
		// insert gives the new row id, or -1 on failure, narrowed here to int.
		return (int) NCEDatabase.getWritableDb().insert("benggal_logs", null, values);
	}

	public static Cursor getLogs() {
		return NCEDatabase.getReadableDb().query("benggal_logs", null, null, null, null, null, "date DESC");
	}

	public static Cursor getLogById(String id) {
		return NCEDatabase.getReadableDb().query("benggal_logs", null, "_id=?", new String[]{String.valueOf(id)},
				null, null, null);
	}

	public static void clearLogs() {
		try {
			// A null where clause removes every saved log.
			NCEDatabase.getWritableDb().delete("benggal_logs", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}
}
