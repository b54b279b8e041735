/*
 * Stores the app's recents in one SQLite table, reached through a lazily created SQLiteOpenHelper
 * held in a static field. init, getInstance and getDatabase each create the helper when it is
 * missing, and close drops it so that a later call opens the database again. Instance methods
 * insert rows and list them newest first. Static methods list the copied call log rows oldest
 * first, query the phone's call log with CALL_LOG_PROJECTION, and delete rows.
 */
package ph.privivex.nce.calllogs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;

import ph.privivex.nce.VoopeeApplication;

/**
 * The recents list in its own database: calls made through the app (isVoopee 0) and calls copied
 * from the phone's call log (isVoopee 1). RecentsDialog reads columns by index: 1 number,
 * 2 callType, 3 isVoopee, 4 epochTime.
 */
public class RecentsDb {

	private static final String TAG = RecentsDb.class.getSimpleName();

	public static final String DATABASE_NAME = "recents.db";
	public static final int DATABASE_VERSION = 1;

	/**
	 * The columns read from the phone's call log.
	 */
	static final String[] CALL_LOG_PROJECTION = new String[]{
			CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
			CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL};

	private static RecentsDb instance;
	/**
	 * Shared by every caller; null before first use and after close.
	 */
	private static Helper helper;

	private RecentsDb() {
	}

	public static synchronized void init() {
		if (helper == null) {
			helper = new Helper(VoopeeApplication.getAppContext());
		}
	}

	public static synchronized RecentsDb getInstance() {
		if (helper == null) {
			init();
		}
		if (instance == null) {
			instance = new RecentsDb();
		}
		return instance;
	}

	public static SQLiteDatabase getDatabase() {
		if (helper == null) {
			init();
		}
		// getWritableDatabase opens or creates the file, running onCreate or onUpgrade first when
		// needed.
		return helper.getWritableDatabase();
	}

	public static synchronized void close() {
		if (helper != null) {
			helper.close();
			// Cleared so that a later getDatabase starts with a fresh helper.
			helper = null;
		}
	}

	public final long addRecent(RecentsInfo info) {
		ContentValues values = new ContentValues();
		values.put("number", info.getNumber());
		values.put("callType", info.getCallType());
		values.put("isVoopee", info.getIsVoope());
		values.put("epochTime", Long.valueOf(info.getEpochTime()));
		values.put("duration", info.getDuration());
		values.put("callLogId", info.getCallLogId());
		values.put("name", info.getName());
		values.put("phoneType", info.getPhoneType());
		values.put("label", info.getLabel());
		values.put("rawContactId", info.getRawContactId());
		// insert returns -1 on failure, and that value is stored on info as its id all the same.
		long id = getDatabase().insert("recents", null, values);
		info.setId(id);
		return id;
	}

	public final Cursor getAllRecents() {
		return getDatabase().query("recents", null, null, null, null, null, "epochTime DESC");
	}

	public final Cursor getMissedCalls() {
		// MISSED_TYPE is the call log's missed-call type, which callType holds here.
		return getDatabase().query("recents", null, "callType=?", new String[]{String.valueOf(CallLog.Calls.MISSED_TYPE)},
				null, null, "epochTime DESC");
	}

	/**
	 * The calls copied from the phone's call log, oldest first.
	 */
	public static Cursor getCallLogsCursor() {
		return getDatabase().query("recents", null, "isVoopee=?", new String[]{"1"}, null, null, "epochTime ASC");
	}

	/**
	 * The phone's call log, oldest first.
	 */
	public static Cursor getRecents() {
		// Reads the system call log, which needs the READ_CALL_LOG permission; the caller must
		// close the cursor.
		return VoopeeApplication.getAppContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOG_PROJECTION, null, null,
				CallLog.Calls.DATE + " ASC");
	}

	/**
	 * The condition is a raw WHERE clause.
	 */
	public static void deleteWhere(String condition) {
		try {
			// A null condition deletes every row.
			getDatabase().delete("recents", condition, null);
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	/**
	 * Deletes the call made at this time (epoch milliseconds), as RecentsDialog keeps it.
	 */
	public static void deleteRecent(String epochTime) {
		try {
			// Matches epochTime exactly, so every row with that time is deleted.
			getDatabase().delete("recents", "epochTime=?", new String[]{String.valueOf(epochTime)});
		} catch (SQLiteConstraintException e) {
			// ignored exception
		}
	}

	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS recents (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, callType INTEGER, isVoopee INTEGER DEFAULT 0, epochTime INTEGER, duration TEXT, callLogId INTEGER, name TEXT, phoneType INTEGER, label TEXT, rawContactId TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the table and all its rows before creating it again.
			db.execSQL("DROP TABLE IF EXISTS recents");
			onCreate(db);
		}
	}
}
