package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One row per call or message to a contact. Contacts with the most rows, then the latest, come
 * first. The contact ids are kept in memory once loaded.
 */
public class Frequents {

	private static final String TAG = Frequents.class.getSimpleName();

	private static Set<String> frequentIds;

	public static void add(String number, String contactId, String date, String type) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("contact_id", contactId);
		values.put("date", date);
		values.put("type", type);
		NCEDatabase.getWritableDb().insert("frequents", null, values);
		if (frequentIds != null && contactId != null) {
			frequentIds.add(contactId);
		}
	}

	/**
	 * columns is a comma separated column list, e.g. "number,contact_id"; one row per contact.
	 */
	public static Cursor getFrequents(String columns) {
		return NCEDatabase.getReadableDb().query("frequents", columns.split(","), null, null,
				"contact_id", null, "COUNT(*) DESC, MAX(CAST(date AS INTEGER)) DESC");
	}

	public static Cursor queryFrequents(String columns) {
		return getFrequents(columns);
	}

	public static synchronized void load() {
		Set<String> ids = Collections.synchronizedSet(new HashSet<String>());
		Cursor cursor = NCEDatabase.getReadableDb().query(true, "frequents", new String[]{"contact_id"}, null,
				null, null, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (!TextUtils.isEmpty(cursor.getString(0))) {
					ids.add(cursor.getString(0));
				}
			}
			cursor.close();
		}
		frequentIds = ids;
	}

	public static boolean isFrequent(String contactId) {
		if (frequentIds == null) {
			load();
		}
		return contactId != null && frequentIds.contains(contactId);
	}

	public static void remove(String contactId) {
		try {
			NCEDatabase.getWritableDb().delete("frequents", "contact_id=?", new String[]{String.valueOf(contactId)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
		if (frequentIds != null) {
			frequentIds.remove(contactId);
		}
	}

	public static void removeFrequent(String contactId) {
		remove(contactId);
	}

	public static void clearAll() {
		try {
			NCEDatabase.getWritableDb().delete("frequents", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
		if (frequentIds != null) {
			frequentIds.clear();
		}
	}

	/**
	 * Removes the contacts of the listed entries. An entry holds "\0" separated fields with the
	 * contact id third, as MyPeopleAdapter builds them; other entries are skipped.
	 */
	public static void clear(List<String> entries) {
		if (entries == null) {
			return;
		}
		for (String entry : entries) {
			String[] data = entry.split("\0");
			if (data.length > 2 && !TextUtils.isEmpty(data[2])) {
				remove(data[2]);
			}
		}
	}
}
