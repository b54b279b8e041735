/*
 * Keeps ten named counters as static fields, filled from app_statistics when the class is first
 * used and written back together in one transaction. recordLaunch and incrementDesignCount add one
 * and save while holding the class lock, the same lock save takes. The other eight counters have
 * no method here that raises them; whatever value they hold is stored at the next save.
 * getCountSummary formats the values in memory, not the rows in the table.
 */
package ph.privivex.nce.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Usage counters shown on the debug screen, stored by name in app_statistics. The counters are
 * read from the table on first use; save() and increment() write all of them back.
 */
public class AppStatistics {

	private static final String TAG = AppStatistics.class.getSimpleName();

	/**
	 * Each counter keeps 0 when the table has no row with its name or when loading fails.
	 */
	public static Integer launchCount = 0;
	public static Integer designCount = 0;
	public static Integer wifiConnectionCount = 0;
	public static Integer mobileConnectionCount = 0;
	public static Integer sipTimeoutWifi = 0;
	public static Integer sipTimeoutMobile = 0;
	public static Integer sbcTimeoutWifi = 0;
	public static Integer sbcTimeoutMobile = 0;
	public static Integer stunTimeoutWifi = 0;
	public static Integer stunTimeoutMobile = 0;

	static {
		// Any failure while reading is printed and swallowed, so the class still initializes, with
		// the counters at 0.
		try {
			load();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void load() {
		Cursor cursor = NCEDatabase.getReadableDb().query("app_statistics", new String[]{"name", "count"},
				null, null, null, null, null);
		if (cursor == null) {
			return;
		}
		// Rows are matched by name; a name not among the ten is skipped, and if a name appears
		// twice, the later row wins.
		while (cursor.moveToNext()) {
			String name = cursor.getString(0);
			Integer count = cursor.getInt(1);
			if ("launchCount".equals(name)) {
				launchCount = count;
			} else if ("designCount".equals(name)) {
				designCount = count;
			} else if ("wifiConnectionCount".equals(name)) {
				wifiConnectionCount = count;
			} else if ("mobileConnectionCount".equals(name)) {
				mobileConnectionCount = count;
			} else if ("sipTimeoutWifi".equals(name)) {
				sipTimeoutWifi = count;
			} else if ("sipTimeoutMobile".equals(name)) {
				sipTimeoutMobile = count;
			} else if ("sbcTimeoutWifi".equals(name)) {
				sbcTimeoutWifi = count;
			} else if ("sbcTimeoutMobile".equals(name)) {
				sbcTimeoutMobile = count;
			} else if ("stunTimeoutWifi".equals(name)) {
				stunTimeoutWifi = count;
			} else if ("stunTimeoutMobile".equals(name)) {
				stunTimeoutMobile = count;
			}
		}
		cursor.close();
	}

	private static void put(SQLiteDatabase db, String name, Integer count) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("count", count);
		// A row that conflicts with an existing one replaces it instead of failing, so saving
		// again overwrites the stored counts.
		db.insertWithOnConflict("app_statistics", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public static synchronized void save() {
		SQLiteDatabase db = NCEDatabase.getWritableDb();
		// All ten writes commit together; if any put throws, setTransactionSuccessful is skipped
		// and endTransaction rolls them all back.
		db.beginTransaction();
		try {
			put(db, "launchCount", launchCount);
			put(db, "designCount", designCount);
			put(db, "wifiConnectionCount", wifiConnectionCount);
			put(db, "mobileConnectionCount", mobileConnectionCount);
			put(db, "sipTimeoutWifi", sipTimeoutWifi);
			put(db, "sipTimeoutMobile", sipTimeoutMobile);
			put(db, "sbcTimeoutWifi", sbcTimeoutWifi);
			put(db, "sbcTimeoutMobile", sbcTimeoutMobile);
			put(db, "stunTimeoutWifi", stunTimeoutWifi);
			put(db, "stunTimeoutMobile", stunTimeoutMobile);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Writes the current values without changing any counter.
	 */
	public static void increment() {
		save();
	}

	public static synchronized void recordLaunch() {
		// The Integer is unboxed, raised and boxed again, e.g. 4 becomes 5, then all ten counters
		// are written.
		launchCount = launchCount + 1;
		save();
	}

	public static synchronized void incrementDesignCount() {
		designCount = designCount + 1;
		save();
	}

	public static String getCountSummary() {
		return "Launches: " + launchCount
				+ "\nDesign visits: " + designCount
				+ "\nWi-Fi connections: " + wifiConnectionCount
				+ "\nMobile connections: " + mobileConnectionCount
				+ "\nSIP timeouts (Wi-Fi/mobile): " + sipTimeoutWifi + "/" + sipTimeoutMobile
				+ "\nSBC timeouts (Wi-Fi/mobile): " + sbcTimeoutWifi + "/" + sbcTimeoutMobile
				+ "\nSTUN timeouts (Wi-Fi/mobile): " + stunTimeoutWifi + "/" + stunTimeoutMobile;
	}

	/**
	 * Mood usage counts.
	 */
	public static class AppMoodRepository {

		public static void clear() {
			// A null where clause deletes every row of the mood table.
			NCEDatabase.getWritableDb().delete("app_mood_statistics", null, null);
		}
	}
}
