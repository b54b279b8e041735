package ph.privivex.nce.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.sync.contacts.ContactManager;

public class Presence {

	/**
	 * Replaces the whole table inside one transaction. A null list leaves the table untouched, an
	 * empty list empties it, and a null db falls back to the writable database.
	 */
	public static void replacePresenceList(List<ContactInfo> list, SQLiteDatabase db) {
		if (list == null) {
			return;
		}

		if (db == null) {
			db = NCEDatabase.getWritableDb();
		}

		try {
			db.beginTransaction();

			db.execSQL("delete from " + "presence_table");

			for (int i = 0; i < list.size(); i++) {
				ContactInfo info = list.get(i);
				if (info == null) {
					// leaves the transaction unsuccessful, so the delete is rolled back
					return;
				}

				String insertStatement = "insert into " + "presence_table"
						+ "(number, contact_id, presence) values (?, ?, ?);";

				// A presence of -1 is stored as 0; any other value is bound as its decimal string.
				db.execSQL(insertStatement, new Object[]{
						info.getTrimmedNumber(),
						info.getContactId(),
						info.getPresence() != -1 ? String.valueOf(info.getPresence()) : 0});
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Clear all presence data
	 */
	public static void clearPresence() {
		try {
			NCEDatabase.getWritableDb().delete("presence_table", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Adds a presence entry to the list if it is available
	 *
	 * @param contactId        the id of the contact
	 * @param trimmedNumber    the trimmed number
	 * @param presenceEntryList the list where the entry will be added
	 */
	public static void addPresenceEntry(String contactId, String trimmedNumber,
										List<ContactInfo> presenceEntryList) {
		// An entry is added only when the number has a presence, and that value is always the one
		// used. The contact id is set only if the contact also has a presence.
		Integer presence = ContactManager.getInstance().presenceByNumber.get(trimmedNumber);
		Integer presenceByContact = ContactManager.getInstance().presenceByContactId.get(contactId);

		if (presence != null) {
			ContactInfo presenceEntry = new ContactInfo();
			if (presenceByContact != null) {
				presenceEntry.setContactId(contactId);
			}
			presenceEntry.setTrimmedNumber(trimmedNumber);
			presenceEntry.setPresence(presence);
			presenceEntryList.add(presenceEntry);
		}
	}

	/**
	 * Returns the map of the presence data keyed by the contact id
	 *
	 * @return the map data
	 */
	public static ConcurrentHashMap<String, Integer> getPresenceByContactId() {
		Cursor resultCursor = NCEDatabase.getReadableDb().query("presence_table", null, null, null,
				"contact_id", null, "presence ASC");

		ConcurrentHashMap<String, Integer> resultMap = null;
		if (resultCursor != null && resultCursor.getCount() > 0) {
			resultMap = new ConcurrentHashMap<>(8, 0.9f, 1);
			// Fixed indices rely on the table's column order, since every column is queried:
			// number at 1, contact_id at 2, presence at 3.
			int contactIdColumn = 2;
			int presenceColumn = 3;
			while (resultCursor.moveToNext()) {
				String contactId = resultCursor.getString(contactIdColumn);
				int presence = resultCursor.getInt(presenceColumn);
				if (contactId != null) {
					resultMap.put(contactId, presence);
				}
			}
			resultCursor.close();
		} else if (resultCursor != null) {
			resultCursor.close();
		}

		// Null, not an empty map, when the cursor is null or has no rows.
		return resultMap;
	}

	/**
	 * Returns the map of presence data keyed by the number
	 *
	 * @return the map data
	 */
	public static ConcurrentHashMap<String, Integer> getPresenceByNumber() {
		Cursor resultCursor = NCEDatabase.getReadableDb().query("presence_table", null, null, null,
				"number", null, null);

		ConcurrentHashMap<String, Integer> resultMap = null;
		if (resultCursor != null && resultCursor.getCount() > 0) {
			resultMap = new ConcurrentHashMap<>(8, 0.9f, 1);
			int numberColumn = 1;
			int presenceColumn = 3;
			while (resultCursor.moveToNext()) {
				String number = resultCursor.getString(numberColumn);
				int presence = resultCursor.getInt(presenceColumn);
				if (number != null) {
					resultMap.put(number, presence);
				}
			}
			resultCursor.close();
		} else if (resultCursor != null) {
			resultCursor.close();
		}

		return resultMap;
	}

}
