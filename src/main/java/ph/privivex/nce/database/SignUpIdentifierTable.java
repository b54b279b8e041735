/*
 * Saves sign-up identifiers with the SIM details they were made on, stamping each row with the
 * current time in milliseconds, and answers whether a subscriber id has a saved row. The
 * one-argument save stores only the identifier and leaves the SIM columns null.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;

/**
 * Identifiers used during sign-up, with the SIM they were made on: subscriber id, line number,
 * SIM serial number.
 */
public class SignUpIdentifierTable {

	private static final String TAG = SignUpIdentifierTable.class.getSimpleName();

	public static long insert(String subscriberId, String number, String serialNumber, String identifier) {
		ContentValues values = new ContentValues();
		values.put("subscriber_id", subscriberId);
		values.put("number", number);
		values.put("serial_number", serialNumber);
		values.put("identifier", identifier);
		values.put("date", System.currentTimeMillis());
		return NCEDatabase.getWritableDb().insert("sign_up_identifier", null, values);
	}

	public static long saveIdentifier(String subscriberId, String number, String serialNumber, String identifier) {
		return insert(subscriberId, number, serialNumber, identifier);
	}

	public static long saveIdentifier(String identifier) {
		return insert(null, null, null, identifier);
	}

	public static void deleteIdentifier(String identifier) {
		try {
			NCEDatabase.getWritableDb().delete("sign_up_identifier", "identifier=?",
					new String[]{String.valueOf(identifier)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static boolean isRegistered(String subscriberId) {
		// String.valueOf makes a null subscriber id the text "null"; rows saved by
		// saveIdentifier(identifier) hold a NULL subscriber_id, which "=?" never matches, so they
		// never count as registered.
		Cursor cursor = NCEDatabase.getReadableDb().query("sign_up_identifier", new String[]{"_id"},
				"subscriber_id=?", new String[]{String.valueOf(subscriberId)}, null, null, null);
		// Only the row count is read: one or more matching rows give true.
		boolean found = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return found;
	}
}
