package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import java.util.List;

/**
 * Voicemail greetings: the file name, the local path, the server object id (-1 until uploaded),
 * the download url and whether it is the applied (active) greeting.
 */
public class GreetingsTable {

	private static final String TAG = GreetingsTable.class.getSimpleName();

	public static Cursor getAllGreetings() {
		return NCEDatabase.getReadableDb().query("greetings", null, null, null, null, null, "_id ASC");
	}

	public static int getCount() {
		return count(null, null);
	}

	/**
	 * Greetings the server holds, i.e. with an object id.
	 */
	public static int getUploadedCount() {
		return count("obj_id > ?", new String[]{"0"});
	}

	private static int count(String selection, String[] args) {
		int count = 0;
		Cursor cursor = NCEDatabase.getReadableDb().query("greetings", new String[]{"COUNT(*)"}, selection, args,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	/**
	 * The applied greeting's file name, or "" when none is applied.
	 */
	public static String getActiveGreeting() {
		String name = "";
		Cursor cursor = NCEDatabase.getReadableDb().query("greetings", new String[]{"filename"}, "applied=?",
				new String[]{"1"}, null, null, null, "1");
		if (cursor != null) {
			if (cursor.moveToFirst() && cursor.getString(0) != null) {
				name = cursor.getString(0);
			}
			cursor.close();
		}
		return name;
	}

	/**
	 * Marks the greeting with this file name as the applied one and every other as not applied.
	 */
	public static synchronized void setApplied(String filename) {
		ContentValues off = new ContentValues();
		off.put("applied", 0);
		ContentValues on = new ContentValues();
		on.put("applied", 1);
		NCEDatabase.getWritableDb().update("greetings", off, null, null);
		NCEDatabase.getWritableDb().update("greetings", on, "filename=?", new String[]{String.valueOf(filename)});
	}

	public static void setActiveGreeting(String filename) {
		setApplied(filename);
	}

	public static void updatePath(int id, String path) {
		ContentValues values = new ContentValues();
		values.put("path", path);
		NCEDatabase.getWritableDb().update("greetings", values, "_id=?", new String[]{String.valueOf(id)});
	}

	public static void deleteByName(String filename) {
		try {
			NCEDatabase.getWritableDb().delete("greetings", "filename=?", new String[]{String.valueOf(filename)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteByNames(List<String> filenames) {
		if (filenames == null) {
			return;
		}
		for (String filename : filenames) {
			deleteByName(filename);
		}
	}
}
