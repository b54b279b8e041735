package ph.privivex.nce.database;

import android.database.sqlite.SQLiteConstraintException;

/**
 * Contacts that newly signed up, by number and contact id.
 */
public class NewSignUp {

	/**
	 * The condition is a raw WHERE clause; null deletes every entry.
	 */
	public static void delete(String condition) {
		try {
			NCEDatabase.getWritableDb().delete("new_sign_up", condition, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}
}
