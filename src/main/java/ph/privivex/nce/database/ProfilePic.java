package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.background.presence.ContactInfo;
import ph.privivex.nce.sync.contacts.ContactManager;

public class ProfilePic {

	/**
	 * Saves the profile picture to DB
	 *
	 * @param number        the contact number
	 * @param contactId     the contact id
	 * @param profilePicUrl the url of the profile picture
	 */
	public static long saveProfilePic(String number, String contactId, String profilePicUrl) {
		// Stays -1 if the insert fails or a constraint error is caught. Otherwise it holds an
		// update's row count or an insert's row id.
		long result = -1;

		try {
			// With both number and contactId null the clause stays empty, so the lookup spans
			// every row and an update would change all of them.
			String whereClause = "";
			String[] whereArgs = null;

			// find whether the record is existing or not
			if (number != null && contactId != null) {
				// OR matches any row sharing either value, so an update can change several rows.
				whereClause = "number=? OR contact_id=?";
				whereArgs = new String[]{number, contactId};
			} else if (number != null) {
				whereClause = "number=?";
				whereArgs = new String[]{number};
			} else if (contactId != null) {
				whereClause = "contact_id=?";
				whereArgs = new String[]{contactId};
			}

			// prepare the content
			ContentValues cv = new ContentValues();
			// Null fields are left out, so an update keeps their stored values.
			if (number != null) {
				cv.put("number", number);
			}

			if (contactId != null) {
				cv.put("contact_id", contactId);
			}

			if (profilePicUrl != null) {
				cv.put("profile_pic_url", profilePicUrl);
			}

			// find existing record
			Cursor foundPicture = NCEDatabase.getReadableDb().query("profile_pic",
					new String[]{"profile_pic_url"}, whereClause, whereArgs, null, null,
					"number ASC LIMIT 1");

			// get existing profile pic url
			String existingProfilePicUrl = null;
			// A matching row whose url is NULL counts as absent, and a new row is inserted.
			if (foundPicture != null && foundPicture.moveToFirst()) {
				existingProfilePicUrl = foundPicture.getString(0);
			}

			if (foundPicture != null) {
				foundPicture.close();
			}

			// execute query
			if (existingProfilePicUrl != null) {
				// existing profile picture exists, just update the record
				result = NCEDatabase.getWritableDb().update("profile_pic", cv, whereClause, whereArgs);
			} else {
				// record is not existing, add new entry
				result = NCEDatabase.getWritableDb().insert("profile_pic", null, cv);
			}
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}

		return result;
	}

	/**
	 * Same replace-all transaction as the presence list; each entry's photo id is written as the
	 * url.
	 */
	public static void replaceProfilePicList(List<ContactInfo> list, SQLiteDatabase db) {
		if (list == null) {
			return;
		}

		if (db == null) {
			db = NCEDatabase.getWritableDb();
		}

		try {
			db.beginTransaction();

			db.execSQL("delete from " + "profile_pic");

			for (int i = 0; i < list.size(); i++) {
				ContactInfo info = list.get(i);
				if (info == null) {
					// leaves the transaction unsuccessful, so the delete is rolled back
					return;
				}

				String insertStatement = "insert into " + "profile_pic"
						+ "(number, contact_id, profile_pic_url) values (?, ?, ?);";

				db.execSQL(insertStatement, new Object[]{
						info.getTrimmedNumber(),
						info.getContactId(),
						info.getPhotoId()});
			}

			db.setTransactionSuccessful();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Get profile pic based on contact id
	 *
	 * @param contactId the contact id of the person
	 * @return the resulting cursor
	 */
	public static Cursor getProfilePicByContactId(String contactId) {
		// A null contactId becomes the string "null". The caller closes the returned cursor.
		return NCEDatabase.getReadableDb().query("profile_pic", null, "contact_id = ?",
				new String[]{String.valueOf(contactId)}, "contact_id", null, null);
	}

	/**
	 * Deletes the profile pic based on the entered condition
	 *
	 * @param condition the condition of the query
	 */
	public static void deleteProfilePic(String condition) {
		try {
			// The condition is a raw WHERE clause with no bound arguments; a null condition
			// deletes every row.
			NCEDatabase.getWritableDb().delete("profile_pic", condition, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Adds a profile pic entry to the list if it is available
	 *
	 * @param contactId          the id of the contact
	 * @param trimmedNumber      the trimmed number
	 * @param profilePicEntryList the list where the entry will be added
	 */
	public static void addProfilePicEntry(String contactId, String trimmedNumber,
										  List<ContactInfo> profilePicEntryList) {
		// An entry needs a number mapping, even an empty one. An empty number url falls back to
		// the contact url, which may be null.
		String picByContact = ContactManager.getInstance().profilePicByContactId.get(contactId);
		String picByNumber = ContactManager.getInstance().profilePicByNumber.get(trimmedNumber);
		String pictureToSet;

		if (picByNumber != null) {
			if (!TextUtils.isEmpty(picByNumber)) {
				pictureToSet = picByNumber;
			} else {
				pictureToSet = picByContact;
			}

			ContactInfo info = new ContactInfo();
			if (picByContact != null) {
				info.setContactId(contactId);
			}
			info.setTrimmedNumber(trimmedNumber);
			info.setPhotoId(pictureToSet);
			profilePicEntryList.add(info);
		}
	}

	/**
	 * Returns the map of the profile pic url data keyed by the contact id
	 *
	 * @return the map data
	 */
	public static ConcurrentHashMap<String, String> getProfilePicUrlsByContactId() {
		Cursor resultCursor = NCEDatabase.getReadableDb().query("profile_pic", null, null, null,
				"contact_id", null, null);

		ConcurrentHashMap<String, String> resultMap = null;
		if (resultCursor != null && resultCursor.getCount() > 0) {
			resultMap = new ConcurrentHashMap<>(8, 0.9f, 1);
			// Fixed indices rely on every column being queried in table order. Rows with a null
			// contact id or an empty url are skipped, and null is returned for an empty table.
			int contactIdColumn = 2;
			int profilePicUrlColumn = 3;
			while (resultCursor.moveToNext()) {
				String contactId = resultCursor.getString(contactIdColumn);
				String url = resultCursor.getString(profilePicUrlColumn);
				if (contactId != null && !TextUtils.isEmpty(url)) {
					resultMap.put(contactId, url);
				}
			}
			resultCursor.close();
		} else if (resultCursor != null) {
			resultCursor.close();
		}

		return resultMap;
	}

	/**
	 * Returns the map of profile pic url data keyed by the number
	 *
	 * @return the map data
	 */
	public static ConcurrentHashMap<String, String> getProfilePicUrlsByNumber() {
		Cursor resultCursor = NCEDatabase.getReadableDb().query("profile_pic", null, null, null,
				"number", null, null);

		ConcurrentHashMap<String, String> resultMap = null;
		if (resultCursor != null && resultCursor.getCount() > 0) {
			resultMap = new ConcurrentHashMap<>(8, 0.9f, 1);
			int numberColumn = 1;
			int profilePicUrlColumn = 3;
			while (resultCursor.moveToNext()) {
				String number = resultCursor.getString(numberColumn);
				String url = resultCursor.getString(profilePicUrlColumn);
				if (number != null && !TextUtils.isEmpty(url)) {
					resultMap.put(number, url);
				}
			}
			resultCursor.close();
		} else if (resultCursor != null) {
			resultCursor.close();
		}

		return resultMap;
	}

}
