/*
 * Keeps a log of balance transfers and counts them by read state and outcome. Inserts add rows,
 * markAllRead clears the unread flag on every row, and the count methods share one COUNT(*) helper
 * that takes an optional selection.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Balance transfers. _id holds the other party's number, type "0" a sent transfer and any other
 * value a failed one, unread "1" until the history has been viewed.
 */
public class TransferHistoryTable {

	private static final String TAG = TransferHistoryTable.class.getSimpleName();

	public static long insert(String number, String amount, String unread, String type, String date, String txnId) {
		ContentValues values = new ContentValues();
		values.put("_id", number);
		values.put("amount", amount);
		values.put("unread", unread);
		values.put("type", type);
		values.put("date", date);
		values.put("txn_id", txnId);
		return NCEDatabase.getWritableDb().insert("transfer_history", null, values);
	}

	public static Cursor getAllHistory() {
		// Sorted by rowid, which follows insert order, because _id holds a phone number rather
		// than an increasing id; the latest transfer comes first.
		return NCEDatabase.getReadableDb().query("transfer_history", null, null, null, null, null, "rowid DESC");
	}

	public static boolean containsTransaction(String txnId) {
		return count("txn_id=?", new String[]{String.valueOf(txnId)}) > 0;
	}

	public static void markAllRead() {
		ContentValues values = new ContentValues();
		values.put("unread", "0");
		NCEDatabase.getWritableDb().update("transfer_history", values, null, null);
	}

	public static int getCount() {
		return count(null, null);
	}

	public static int getUnreadCount() {
		return count("unread=?", new String[]{"1"});
	}

	public static int getUnseenCount() {
		return getUnreadCount();
	}

	/**
	 * Failed transfers not yet seen.
	 */
	public static int getCancelledCount() {
		// A row with type "2" and unread "1" counts, while type "0", unread "0" or a NULL type
		// does not, since NULL <> '0' is not true in SQL.
		return count("type<>? AND unread=?", new String[]{"0", "1"});
	}

	/**
	 * A null selection counts every row; returns 0 when the cursor is null or empty and closes it
	 * whenever one is returned.
	 */
	private static int count(String selection, String[] args) {
		int count = 0;
		Cursor cursor = NCEDatabase.getReadableDb().query("transfer_history", new String[]{"COUNT(*)"}, selection,
				args, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			cursor.close();
		}
		return count;
	}
}
