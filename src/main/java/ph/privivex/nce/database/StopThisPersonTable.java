/*
 * Stores the person entries whose status is "On" or another value, each with name, number, image
 * id and contact id, and mirrors the "On" numbers into ContactManager's stopThisPersonNumbers map.
 * The insert, add and update methods change that map before writing the row, so both hold the same
 * numbers. addStopThisPerson stores a formatted number with spaces, dashes and plus signs removed,
 * while insert stores the normalized form. Lookups and deletes by number match the stored string
 * exactly, so callers must pass the form that was written. getStopThisPersonNumberMap rebuilds a
 * lookup of the active numbers from the table.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.PhoneUtils;
import ph.privivex.nce.utils.StringUtils;

public class StopThisPersonTable {

	private static final String TAG = StopThisPersonTable.class.getSimpleName();

	/**
	 * Adds a stop this person entry
	 *
	 * @param contactName  the name of contact
	 * @param phoneNumber  the phone number
	 * @param savedSetting the feature status
	 */

	public static void addStopThisPerson(String contactName, String phoneNumber, String savedSetting, String picture, String contactId) {
		// Formats the number, then strips separators; for example "+63 912-345" becomes "63912345"
		// after the three replaces.
		String numberFormatted = PhoneUtils.formatPhoneNumber(phoneNumber).toString();
		numberFormatted = numberFormatted.replace(" ", "");
		numberFormatted = numberFormatted.replace("-", "");
		numberFormatted = numberFormatted.replace("+", "");

		// Only the exact string "On" activates the entry; any other value removes the number from
		// the map, and a null setting throws.
		if (savedSetting.equals("On")) {
			// The map key is the normalized number, while the row keeps the stripped form, so the
			// two can differ.
			ContactManager.getInstance().stopThisPersonNumbers.put(StringUtils.normalizeNumber(numberFormatted), StringUtils.normalizeNumber(numberFormatted));
		} else {
			ContactManager.getInstance().stopThisPersonNumbers.remove(StringUtils.normalizeNumber(numberFormatted));
		}

		ContentValues value = new ContentValues();
		String name = contactName;
		// a name without letters is replaced by the number
		if (contactName.matches(".*[a-zA-Z]+.*") == false) {
			name = numberFormatted;
		}

		value.put("name", name);
		value.put("number", numberFormatted);
		value.put("status", savedSetting);
		value.put("imageId", picture);
		value.put("contactId", contactId);

		// Each call inserts a new row; this code does not check for an existing row with the same
		// number.
		NCEDatabase.getWritableDb().insert("stopThisPerson", null, value);
	}

	/**
	 * Adds a stop this person entry under the normalized number, the form the list shows and
	 * removes by.
	 */
	public static void insert(String contactName, String phoneNumber, String savedSetting, String picture, String contactId) {
		// One normalized string serves as both the map key and the stored number, so findByNumber
		// can find the row.
		String number = StringUtils.normalizeNumber(phoneNumber);
		if (savedSetting.equals("On")) {
			ContactManager.getInstance().stopThisPersonNumbers.put(number, number);
		} else {
			ContactManager.getInstance().stopThisPersonNumbers.remove(number);
		}

		ContentValues value = new ContentValues();
		// The name is stored as given, with no letter check.
		value.put("name", contactName);
		value.put("number", number);
		value.put("status", savedSetting);
		value.put("imageId", picture);
		value.put("contactId", contactId);
		NCEDatabase.getWritableDb().insert("stopThisPerson", null, value);
	}

	/**
	 * Gets stop this persons
	 *
	 * @return the result set
	 */
	public static Cursor getStopThisPersons() {

		// Returns every row; the caller must close the cursor.
		return NCEDatabase.getReadableDb().query("stopThisPerson", null,
				null, null,
				null, null, null);
	}

	public static void clearStopThisPersons() {
		try {
			NCEDatabase.getWritableDb().delete("stopThisPerson", null, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteStopThisPersonsById(ArrayList<String> idList) {
		try {
			// Each id is deleted on its own without a transaction, so a constraint error stops the
			// loop and leaves the earlier deletes in place.
			for (int i = 0; i < idList.size(); i++) {
				NCEDatabase.getWritableDb().delete("stopThisPerson", "_id=?", new String[]{String.valueOf(idList.get(i))});
			}
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	public static void deleteStopThisPersonByNumber(String number) {
		try {
			// Matches the stored number exactly, and any exception is printed rather than passed
			// on.
			NCEDatabase.getWritableDb().delete("stopThisPerson", "number =? ", new String[]{number});
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}


	public static void updateStopThisPerson(String name, String phoneNo, String status) throws Exception {
		try {
			// The map key is normalized, but the update below matches the number exactly as
			// passed.
			if (status.equals("On")) {
				ContactManager.getInstance().stopThisPersonNumbers.put(StringUtils.normalizeNumber(phoneNo), StringUtils.normalizeNumber(phoneNo));
			} else {
				ContactManager.getInstance().stopThisPersonNumbers.remove(StringUtils.normalizeNumber(phoneNo));
			}
			ContentValues value = new ContentValues();
			value.put("name", name);
			value.put("number", phoneNo);
			value.put("status", status);
			// Only name, number and status change; the image id and contact id stay as they are,
			// and every row with that number is updated.
			NCEDatabase.getWritableDb().update("stopThisPerson", value, "number" + " = ?", new String[]{String.valueOf(phoneNo)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
		System.out.println("update---------->");
	}

	public static Cursor getStopThisPersonByNumberAndStatus(String phoneNo, String status) {

		// Both the number and the status must match the stored values exactly.
		return NCEDatabase.getReadableDb().query("stopThisPerson", null,
				"number =? AND status =? ",
				new String[]{phoneNo,status},
				null, null, null);
	}
	public static Cursor getStopThisPersonByNumber(String phoneNo) {

		return NCEDatabase.getReadableDb().query("stopThisPerson", null,
				"number =? ",
				new String[]{phoneNo},
				null, null, null);
	}

	/** The entries of the number however it is written, as insert keeps it normalized. */
	public static Cursor findByNumber(String phoneNo) {
		return getStopThisPersonByNumber(StringUtils.normalizeNumber(phoneNo));
	}


	/**
	 * Gets the active stop this person entries
	 *
	 * @return the result set
	 */

	public static Cursor getActiveStopThisPersons() {
		// Selects only rows whose status is exactly "On", the same value that puts a number into
		// the map.
		return NCEDatabase.getReadableDb().query("stopThisPerson", null,
				"status =? ",
				new String[]{"On"},
				null, null, null);
	}

	/**
	 * Gets the numbers of the active stop this person entries
	 *
	 * @return the map of the numbers
	 */
	public static ConcurrentHashMap<String, String> getStopThisPersonNumberMap() {
		Cursor cursor = StopThisPersonTable.getActiveStopThisPersons();
		ConcurrentHashMap<String, String> numberMap = null;

		if (cursor != null && cursor.getCount() > 0) {
			numberMap = new ConcurrentHashMap<String, String>(8, 0.9f, 1);

			// Index 2 is read as the number column, because the query selects all columns and so
			// relies on the table's column order.
			int numberColumnIndex = 2;
			while (cursor.moveToNext()) {
				String number = cursor.getString(numberColumnIndex);
				if (!TextUtils.isEmpty(number)) {
					// The key comes from toNumberKey and the value is the stored number; a null or
					// empty number is skipped.
					numberMap.put(StringUtils.toNumberKey(number), number);
				}
			}

			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}

		// Returns null, not an empty map, when there are no active rows.
		return numberMap;
	}


}
