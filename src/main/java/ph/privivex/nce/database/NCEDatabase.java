/*
 * Holds one process-wide SQLiteOpenHelper for nce.db and hands its database to the table classes
 * and the providers. The helper is built lazily by init, from whichever context asks first, and
 * reused until close drops it; the next getter then builds a fresh one. The schema is kept as two
 * parallel arrays, CREATE statements and table names in the same order, so onCreate can build
 * every table while onUpgrade and createTable work by table name. Raising the version wipes all
 * data, since onUpgrade drops every listed table before recreating it.
 */
package ph.privivex.nce.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ph.privivex.nce.VoopeeApplication;

/**
 * The app's own database. Every table of the app lives here, including the tables behind the
 * app's content providers, so code that writes straight to "sms" or "threads_table" and code
 * that reads through the providers see the same rows. Column order matters where callers read
 * by index (sms, threads_table, country_exceptions, stopThisPerson, profile_pic, presence_table,
 * benggal_logs).
 */
public class NCEDatabase {

	private static final String TAG = NCEDatabase.class.getSimpleName();

	/**
	 * File name in the app's database directory; SQLiteOpenHelper creates the file there on the
	 * first open if it is missing.
	 */
	public static final String DATABASE_NAME = "nce.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, which here drops every
	 * listed table with its rows and rebuilds them empty; lowering it makes the open fail through
	 * the default onDowngrade.
	 */
	public static final int DATABASE_VERSION = 1;

	/**
	 * The shared helper: null before the first init and again after close, and written only under
	 * the class lock held by init and close.
	 */
	private static Helper instance;

	/**
	 * Every statement uses IF NOT EXISTS, so running one again, as createTable may, leaves an
	 * existing table and its rows untouched. Entry i must create the table named by
	 * TABLE_NAMES[i].
	 */
	private static final String[] TABLES = {
			"CREATE TABLE IF NOT EXISTS stopThisPerson (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, number TEXT, status TEXT, imageId TEXT, contactId TEXT)",
			"CREATE TABLE IF NOT EXISTS recentsEmoticonsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date INTEGER, type TEXT)",
			"CREATE TABLE IF NOT EXISTS profile_pic (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, contact_id TEXT, profile_pic_url TEXT)",
			"CREATE TABLE IF NOT EXISTS presence_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, contact_id TEXT, presence INTEGER)",
			"CREATE TABLE IF NOT EXISTS favorites (_id TEXT PRIMARY KEY, date INTEGER)",
			"CREATE TABLE IF NOT EXISTS frequents (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, contact_id TEXT, date TEXT, type TEXT)",
			"CREATE TABLE IF NOT EXISTS new_sign_up (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, contact_id TEXT, date INTEGER)",
			// contacts provider: contacts and the own profile share the contract's columns
			"CREATE TABLE IF NOT EXISTS nce_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, raw_contact_id TEXT, display_name TEXT, trimmed_number TEXT, number TEXT, number_type INTEGER, number_label TEXT, photo_id TEXT, account_type TEXT, phone_id TEXT, is_voopee INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS profile (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, raw_contact_id TEXT, display_name TEXT, trimmed_number TEXT, number TEXT, number_type INTEGER, number_label TEXT, photo_id TEXT, account_type TEXT, phone_id TEXT, is_voopee INTEGER DEFAULT 0)",
			// moods-db provider and the contacts provider's mood path
			"CREATE TABLE IF NOT EXISTS moods (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, mood_uuid TEXT, mood_message TEXT, date INTEGER)",
			// mood-messages-db provider
			"CREATE TABLE IF NOT EXISTS mood_messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, mood_id TEXT, mood_uuid TEXT, message TEXT, date INTEGER)",
			// presence-db provider
			"CREATE TABLE IF NOT EXISTS presence (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, phone_id TEXT, mood_uuid TEXT, msisdn TEXT, voopee_number TEXT, mood_message TEXT, status INTEGER, mood_date INTEGER)",
			// groups provider
			"CREATE TABLE IF NOT EXISTS groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT)",
			"CREATE TABLE IF NOT EXISTS groups_assignments (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id TEXT, group_id TEXT, group_name TEXT, address TEXT)",
			// messages provider; ThreadAdapter reads sms columns 0-17 by index
			"CREATE TABLE IF NOT EXISTS sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT, body TEXT, date INTEGER, date_sent INTEGER, read INTEGER DEFAULT 0, type INTEGER, status INTEGER DEFAULT -1, seen INTEGER DEFAULT 0, person TEXT, subject TEXT, group_id TEXT, group_name TEXT, is_mms INTEGER DEFAULT 0, path TEXT, charge_type TEXT, uuid TEXT, native_id INTEGER, native_thread_id INTEGER, hidden INTEGER DEFAULT 0, is_sticker INTEGER DEFAULT 0, mood_id TEXT, is_speed_send TEXT)",
			// messages provider; ThreadListCacher reads threads_table columns 0-21 by index
			"CREATE TABLE IF NOT EXISTS threads_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, snippet TEXT, date INTEGER, message_count INTEGER DEFAULT 0, is_local INTEGER DEFAULT 0, unread_count INTEGER DEFAULT 0, group_id TEXT, group_snippet TEXT, subject TEXT, type INTEGER DEFAULT 0, is_speed_send TEXT, last_sender TEXT, last_update INTEGER, payload TEXT, geo_payload TEXT, ad INTEGER DEFAULT 0, ad_date INTEGER DEFAULT 0, link_limit INTEGER DEFAULT 0, time_of_expiry INTEGER DEFAULT 0, promo_links INTEGER DEFAULT 0, sent_link INTEGER DEFAULT 0, native_thread_id INTEGER, hidden INTEGER DEFAULT 0, group_name TEXT, admin TEXT, room_type INTEGER DEFAULT 0, is_disabled INTEGER DEFAULT 0, draft TEXT, rejoin_pending INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS my_stickers (_id INTEGER PRIMARY KEY AUTOINCREMENT, body TEXT, date TEXT)",
			"CREATE TABLE IF NOT EXISTS news (_id INTEGER PRIMARY KEY AUTOINCREMENT, newsTitle TEXT, newsDesc TEXT, newsUrl TEXT, expiration TEXT, action TEXT, read TEXT)",
			"CREATE TABLE IF NOT EXISTS banners (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, urlImage TEXT, srcollSpeed INTEGER, expiration TEXT, title TEXT, description TEXT, action TEXT)",
			// AbroadSettings, CallForwardingView and NCECallServiceImpl read columns 1-22 by index
			"CREATE TABLE IF NOT EXISTS country_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, country TEXT, country_iso TEXT, country_code TEXT, forward INTEGER DEFAULT 0, out_call_try_first INTEGER, out_call_try_next INTEGER, out_call_try_last INTEGER, out_sms_try_first INTEGER, out_sms_try_next INTEGER, out_sms_try_last INTEGER, in_call_try_first INTEGER, in_call_try_next INTEGER, in_call_try_last INTEGER, in_sms_try_first INTEGER, in_sms_try_next INTEGER, in_sms_try_last INTEGER, out_mms_try_first INTEGER, out_mms_try_next INTEGER, out_mms_try_last INTEGER, in_mms_try_first INTEGER, in_mms_try_next INTEGER, in_mms_try_last INTEGER)",
			"CREATE TABLE IF NOT EXISTS greetings (_id INTEGER PRIMARY KEY AUTOINCREMENT, filename TEXT, path TEXT, obj_id INTEGER DEFAULT -1, url TEXT, applied INTEGER DEFAULT 0, date INTEGER)",
			// TransferHistoryView reads the recipient number from the _id column
			"CREATE TABLE IF NOT EXISTS transfer_history (_id TEXT, amount TEXT, unread TEXT, type TEXT, date TEXT, txn_id TEXT)",
			"CREATE TABLE IF NOT EXISTS sign_up_identifier (_id INTEGER PRIMARY KEY AUTOINCREMENT, subscriber_id TEXT, number TEXT, serial_number TEXT, identifier TEXT, date INTEGER)",
			"CREATE TABLE IF NOT EXISTS app_statistics (name TEXT PRIMARY KEY, count INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS app_mood_statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT, mood TEXT, count INTEGER DEFAULT 0)",
			"CREATE TABLE IF NOT EXISTS usage_statistics (_id INTEGER PRIMARY KEY AUTOINCREMENT, year_month TEXT, action TEXT, details TEXT, count INTEGER DEFAULT 0)",
			// BenggalActivity and LogsListActivity read columns 1-4 by index
			"CREATE TABLE IF NOT EXISTS benggal_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT, reference TEXT, email TEXT, path TEXT, date INTEGER)",
			// Moods posts, comments and drafts kept on the device until the server has them
			"CREATE TABLE IF NOT EXISTS moods_posts (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT, group_id TEXT, text TEXT, media TEXT, content TEXT, status TEXT, is_edit INTEGER DEFAULT 0, date INTEGER)",
			"CREATE TABLE IF NOT EXISTS moods_comments (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT, comment_id TEXT, content TEXT, status TEXT, date INTEGER)",
			"CREATE TABLE IF NOT EXISTS moods_drafts (_id INTEGER PRIMARY KEY AUTOINCREMENT, post_id TEXT, text TEXT, date INTEGER)",
	};

	/**
	 * Parallel to TABLES, with the same length and order, because createTable runs TABLES[i] for
	 * the index i where the name matches and onUpgrade drops exactly these names; a new table
	 * needs an entry in both arrays at the same position.
	 */
	private static final String[] TABLE_NAMES = {
			"stopThisPerson", "recentsEmoticonsTable", "profile_pic", "presence_table", "favorites", "frequents",
			"new_sign_up", "nce_contacts", "profile", "moods", "mood_messages", "presence", "groups",
			"groups_assignments", "sms", "threads_table", "my_stickers", "news", "banners", "country_exceptions",
			"greetings", "transfer_history", "sign_up_identifier", "app_statistics", "app_mood_statistics",
			"usage_statistics", "benggal_logs", "moods_posts", "moods_comments", "moods_drafts",
	};

	/**
	 * Used by getInstance when nothing has built the helper yet, so every getter works without an
	 * explicit init call.
	 */
	public static void init() {
		init(VoopeeApplication.getAppContext());
	}

	/**
	 * The providers open the database from their own context, which may come before the
	 * application's onCreate.
	 */
	public static synchronized void init(Context context) {
		// Only the first call builds the helper, and later calls keep it even when given another
		// context; the lock keeps two threads from building two helpers over the same file.
		if (instance == null) {
			// Prefers the application context because the helper sits in a static field for the
			// life of the process; the given context is used as is only when it reports no
			// application context.
			instance = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
	}

	/**
	 * Not synchronized itself, but a missing helper is built through the synchronized init, which
	 * checks the field again under the lock.
	 */
	private static Helper getInstance() {
		if (instance == null) {
			init();
		}
		return instance;
	}

	public static SQLiteDatabase getWritableDb() {
		// The first call on a new helper opens or creates the file and runs onCreate or onUpgrade
		// before returning the connection.
		return getInstance().getWritableDatabase();
	}

	public static SQLiteDatabase getReadableDb() {
		// SQLiteOpenHelper normally returns the same read-write connection here and falls back to
		// read-only only when the file cannot be opened for writing.
		return getInstance().getReadableDatabase();
	}

	public static SQLiteDatabase getDatabase() {
		// Same as getWritableDb.
		return getInstance().getWritableDatabase();
	}

	public static synchronized void close() {
		if (instance != null) {
			// Closes the open connection; the next getter sees null and opens the file again
			// through init() with the application's context.
			instance.close();
			instance = null;
		}
	}

	/**
	 * Creates a table that is missing, for the table classes whose init() runs before use.
	 */
	public static void createTable(String name) {
		// An unknown name runs nothing, and a table that already exists is left as is. For example
		// createTable("news") finds "news" at the same index as its CREATE statement and runs only
		// that one.
		for (int i = 0; i < TABLE_NAMES.length; i++) {
			if (TABLE_NAMES[i].equals(name)) {
				getWritableDb().execSQL(TABLES[i]);
			}
		}
	}

	/**
	 * Open helper over DATABASE_NAME at DATABASE_VERSION with the default cursor factory.
	 */
	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs on the first open of a missing file, and again from onUpgrade; statements run
			// in array order inside the transaction SQLiteOpenHelper wraps around the call.
			for (String statement : TABLES) {
				db.execSQL(statement);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Keeps no data across versions: each table in TABLE_NAMES is dropped, then onCreate
			// builds the whole schema empty.
			for (String table : TABLE_NAMES) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}
}
