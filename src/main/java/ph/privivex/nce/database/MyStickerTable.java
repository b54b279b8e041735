package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

import java.util.List;

/**
 * The user's own stickers ("My Stickers"): the sticker file path in body and the time it was
 * saved.
 */
public class MyStickerTable {

	private static final String TAG = MyStickerTable.class.getSimpleName();

	public static long insert(String body, String date) {
		ContentValues values = new ContentValues();
		values.put("body", body);
		values.put("date", date);
		return NCEDatabase.getWritableDb().insert("my_stickers", null, values);
	}

	public static long insertSticker(String body, String date) {
		return insert(body, date);
	}

	public static int getCount() {
		int count = 0;
		Cursor cursor = NCEDatabase.getReadableDb().query("my_stickers", new String[]{"COUNT(*)"}, null, null,
				null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}

	public static int getStickerCount() {
		return getCount();
	}

	public static int countStickers() {
		return getCount();
	}

	public static int count() {
		return getCount();
	}

	public static boolean contains(String body) {
		Cursor cursor = NCEDatabase.getReadableDb().query("my_stickers", new String[]{"_id"}, "body=?",
				new String[]{String.valueOf(body)}, null, null, null);
		boolean found = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}

	/**
	 * Newest first. The path is given as body and, for the sticker pages that read recents the
	 * same way, as name.
	 */
	public static Cursor queryStickers() {
		return NCEDatabase.getReadableDb().query("my_stickers", new String[]{"_id", "body", "body AS name", "date"},
				null, null, null, null, "_id DESC");
	}

	public static Cursor getMyStickers() {
		return queryStickers();
	}

	public static void deleteStickers(List<String> bodies) {
		if (bodies == null) {
			return;
		}
		for (String body : bodies) {
			try {
				NCEDatabase.getWritableDb().delete("my_stickers", "body=?", new String[]{String.valueOf(body)});
			} catch (SQLiteConstraintException e) {
				// ignored exception
			}
		}
	}
}
