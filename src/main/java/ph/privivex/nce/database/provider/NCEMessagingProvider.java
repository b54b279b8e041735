package ph.privivex.nce.database.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves NCEMessagingContract.Sms: the app's messages (table sms) and conversations (table
 * threads_table). A message inserted without a thread_id is filed under the conversation of its
 * group id, else of its address, which is created when missing; every change of the messages
 * brings the conversations' snippet, date and counts up to date.
 * <p/>
 * The paged paths (sms/limited, sms/group/limited/{group id}) return the newest rows, oldest
 * first; the page size comes from a "limit" query parameter, or from a sort order that is a bare
 * number, else 30. sms/get_thread_id returns the conversation id (column _id) of the address in
 * the "address" query parameter or the first selection argument, with an optional "group_id"
 * parameter.
 */
public class NCEMessagingProvider extends BaseContentProvider {

	public static final String AUTHORITY = "ph.privivex.nce.provider.messages";

	/**
	 * Base for the URIs returned by insert and for change notifications, whichever sms path the
	 * write came through.
	 */
	public static final Uri SMS_URI = Uri.parse("content://" + AUTHORITY + "/messages/sms");
	public static final Uri THREADS_URI = Uri.parse("content://" + AUTHORITY + "/messages/threads");

	private static final String SMS_DIR = "vnd.android.cursor.dir/vnd.ph.privivex.nce.sms";
	private static final String SMS_ITEM = "vnd.android.cursor.item/vnd.ph.privivex.nce.sms";
	private static final String THREAD_DIR = "vnd.android.cursor.dir/vnd.ph.privivex.nce.thread";
	private static final String THREAD_ITEM = "vnd.android.cursor.item/vnd.ph.privivex.nce.thread";

	private static final String SMS_ORDER = "date ASC, _id ASC";
	private static final String THREAD_ORDER = "date DESC";
	private static final String PAGE_SIZE = "30";

	/**
	 * Match codes returned by addRoute, compared against match(uri) to tell routes apart, since
	 * several routes share one table.
	 */
	private final int sms;
	private final int smsId;
	private final int smsInbox;
	private final int smsSent;
	private final int smsAll;
	private final int smsLimited;
	private final int smsGroupAll;
	private final int smsGroupLimited;
	private final int smsGroup;
	private final int smsSync;
	private final int threadId;
	private final int threads;
	private final int threadsId;
	private final int threadsAll;
	private final int threadsUnread;
	private final int threadsLookup;
	private final int threadsLookupAddress;
	private final int orphans;

	public NCEMessagingProvider() {
		// Defaults for the inbox route: an insert through messages/sms/inbox gets type 1 unless
		// the caller's values set type.
		ContentValues inbox = new ContentValues();
		inbox.put("type", 1);
		ContentValues sent = new ContentValues();
		sent.put("type", 2);
		// literal paths come before the wildcards beside them, as UriMatcher takes the first match
		sms = addRoute(AUTHORITY, "messages/sms", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		smsInbox = addRoute(AUTHORITY, "messages/sms/inbox", "sms", SMS_DIR, "type=?", new String[]{"1"}, SMS_ORDER, inbox);
		smsSent = addRoute(AUTHORITY, "messages/sms/sent", "sms", SMS_DIR, "type=?", new String[]{"2"}, SMS_ORDER, sent);
		smsAll = addRoute(AUTHORITY, "messages/sms/all", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		smsLimited = addRoute(AUTHORITY, "messages/sms/limited", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		smsGroupAll = addRoute(AUTHORITY, "messages/sms/group/all/*", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		smsGroupLimited = addRoute(AUTHORITY, "messages/sms/group/limited/*", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		smsGroup = addRoute(AUTHORITY, "messages/sms/group/*", "sms", SMS_DIR, null, null, SMS_ORDER, null);
		// Lists only messages that have a native_id; inserts through this path update the row with
		// the same native_id instead of adding one.
		smsSync = addRoute(AUTHORITY, "messages/sms/sync", "sms", SMS_DIR, "native_id IS NOT NULL", null, SMS_ORDER, null);
		threadId = addRoute(AUTHORITY, "messages/sms/get_thread_id", "threads_table", THREAD_ITEM);
		smsId = addRoute(AUTHORITY, "messages/sms/#", "sms", SMS_ITEM);
		threads = addRoute(AUTHORITY, "messages/threads", "threads_table", THREAD_DIR, null, null, THREAD_ORDER, null);
		threadsAll = addRoute(AUTHORITY, "messages/threads/all", "threads_table", THREAD_DIR, null, null, THREAD_ORDER, null);
		threadsUnread = addRoute(AUTHORITY, "messages/threads/unread", "threads_table", THREAD_DIR, "unread_count>0", null,
				THREAD_ORDER, null);
		threadsLookup = addRoute(AUTHORITY, "messages/threads/lookup", "threads_table", THREAD_DIR, null, null,
				THREAD_ORDER, null);
		threadsLookupAddress = addRoute(AUTHORITY, "messages/threads/lookup/*", "threads_table", THREAD_DIR, null, null,
				THREAD_ORDER, null);
		threadsId = addRoute(AUTHORITY, "messages/threads/#", "threads_table", THREAD_ITEM);
		// Conversations no message points to. The IS NOT NULL matters: in SQL, NOT IN over a list
		// holding a NULL is never true, so one message without a thread_id would empty this
		// result.
		orphans = addRoute(AUTHORITY, "messages/orphans", "threads_table", THREAD_DIR,
				"_id NOT IN (SELECT thread_id FROM sms WHERE thread_id IS NOT NULL)", null, THREAD_ORDER, null);
	}

	private boolean isSms(int code) {
		return code == sms || code == smsId || code == smsInbox || code == smsSent || code == smsAll
				|| code == smsLimited || code == smsGroupAll || code == smsGroupLimited || code == smsGroup
				|| code == smsSync;
	}

	private boolean isGroup(int code) {
		return code == smsGroup || code == smsGroupAll || code == smsGroupLimited;
	}

	@Override
	protected String routeSelection(Uri uri, Route route) {
		// For a group route the filter comes from the last path segment, so
		// messages/sms/group/all/42 selects group_id=? with "42".
		int code = match(uri);
		if (isGroup(code)) {
			return "group_id=?";
		}
		if (code == threadsLookupAddress) {
			// The lookup segment is tried both as an address and as a group id; routeArgs supplies
			// it twice to fill the two placeholders.
			return "address=? OR group_id=?";
		}
		return super.routeSelection(uri, route);
	}

	@Override
	protected String[] routeArgs(Uri uri, Route route) {
		int code = match(uri);
		if (isGroup(code)) {
			return new String[]{uri.getLastPathSegment()};
		}
		if (code == threadsLookupAddress) {
			return new String[]{uri.getLastPathSegment(), uri.getLastPathSegment()};
		}
		return super.routeArgs(uri, route);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri);
		// This query can write: a missing conversation is created, with only its address and group
		// id, before its id is returned in a one-row cursor.
		if (code == threadId) {
			String address = uri.getQueryParameter("address");
			if (address == null && selectionArgs != null && selectionArgs.length > 0) {
				address = selectionArgs[0];
			}
			MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
			cursor.addRow(new Object[]{getOrCreateThread(getDb(), address, uri.getQueryParameter("group_id"), null)});
			return cursor;
		}
		// The inner query takes the newest rows, the outer one puts them oldest first. With 100
		// messages and limit 30, rows 71 to 100 in date order come back, 71 first.
		if (code == smsLimited || code == smsGroupLimited) {
			Route route = route(uri);
			String limit = limit(uri);
			if (limit == null) {
				// A sort order of bare digits is read as the page size, so " 50 " gives 50.
				limit = sortOrder != null && sortOrder.trim().matches("\\d+") ? sortOrder.trim() : PAGE_SIZE;
			}
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("sms");
			String newest = builder.buildQuery(null, joinSelection(routeSelection(uri, route), selection), null, null,
					"date DESC, _id DESC", limit);
			String columns = projection == null ? "*" : TextUtils.join(", ", projection);
			// Route args come before the caller's args, the same order as the two selections
			// joined for the inner query.
			Cursor cursor = getDb().rawQuery("SELECT " + columns + " FROM (" + newest + ") ORDER BY " + SMS_ORDER,
					joinArgs(routeArgs(uri, route), selectionArgs));
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
			return cursor;
		}
		// On the other sms routes a numeric sort order is dropped rather than used as an ORDER BY.
		if (isSms(code) && sortOrder != null && sortOrder.trim().matches("\\d+")) {
			sortOrder = null;
		}
		return super.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri);
		if (!isSms(code)) {
			return super.insert(uri, values);
		}
		Route route = route(uri);
		SQLiteDatabase db = getDb();
		ContentValues row = new ContentValues();
		// Defaults go first and the caller's values overwrite them, so an insert with type 2
		// through the inbox path keeps type 2.
		if (route.defaults != null) {
			row.putAll(route.defaults);
		}
		if (values != null) {
			row.putAll(values);
		}
		if (isGroup(code) && !row.containsKey("group_id")) {
			row.put("group_id", uri.getLastPathSegment());
		}
		long id = -1;
		// The message, any new conversation and the refreshed counts commit together; when no row
		// id is obtained nothing is committed.
		db.beginTransaction();
		try {
			// Only the sync route with a native_id looks for an existing copy; that row keeps its
			// conversation unless the caller sets thread_id.
			if (code == smsSync && row.getAsLong("native_id") != null) {
				// a native message already copied is updated in place
				String[] nativeId = new String[]{String.valueOf(row.getAsLong("native_id"))};
				Cursor existing = db.query("sms", new String[]{"_id", "thread_id"}, "native_id=?", nativeId,
						null, null, null);
				try {
					if (existing.moveToFirst()) {
						id = existing.getLong(0);
						if (!row.containsKey("thread_id")) {
							row.put("thread_id", existing.getLong(1));
						}
						db.update("sms", row, "_id=?", new String[]{String.valueOf(id)});
					}
				} finally {
					existing.close();
				}
			}
			// No existing row was updated, so a new one is added, filed under a conversation found
			// from its address and group id when thread_id is absent.
			if (id < 0) {
				if (row.getAsLong("thread_id") == null) {
					row.put("thread_id", getOrCreateThread(db, row.getAsString("address"), row.getAsString("group_id"), row));
				}
				id = db.insert("sms", null, row);
			}
			if (id >= 0) {
				refreshThreads(db, row.getAsLong("thread_id"));
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
		}
		if (id < 0) {
			return null;
		}
		notifyMessagesChanged(uri);
		// Always built on SMS_URI, so an insert through messages/sms/inbox still returns a URI
		// like .../messages/sms/17.
		return ContentUris.withAppendedId(SMS_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri);
		Route route = route(uri);
		// On a group path the group_id filter from routeSelection is joined with the caller's
		// selection.
		int count = getDb().update(route.table, values, joinSelection(routeSelection(uri, route), selection),
				joinArgs(routeArgs(uri, route), selectionArgs));
		if (count > 0) {
			// Which conversations the changed messages belong to is not known here, so all of them
			// are refreshed.
			if (isSms(code)) {
				refreshThreads(getDb(), null);
				notifyMessagesChanged(uri);
			} else {
				notifyThreadsChanged(uri);
			}
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri);
		Route route = route(uri);
		int count = getDb().delete(route.table, joinSelection(routeSelection(uri, route), selection),
				joinArgs(routeArgs(uri, route), selectionArgs));
		if (count > 0) {
			if (isSms(code)) {
				refreshThreads(getDb(), null);
				notifyMessagesChanged(uri);
			} else {
				notifyThreadsChanged(uri);
			}
		}
		return count;
	}

	/**
	 * Conversation counts and snippets depend on messages, so the conversation list is notified
	 * too; the second notify is skipped when the URI already is SMS_URI.
	 */
	private void notifyMessagesChanged(Uri uri) {
		notifyChange(uri);
		if (!uri.equals(SMS_URI)) {
			notifyChange(SMS_URI);
		}
		notifyChange(THREADS_URI);
	}

	private void notifyThreadsChanged(Uri uri) {
		notifyChange(uri);
		if (!uri.equals(THREADS_URI)) {
			notifyChange(THREADS_URI);
		}
	}

	/**
	 * The conversation of a group id, else of an address, created when missing; message carries
	 * the first message's columns that describe the conversation.
	 */
	private long getOrCreateThread(SQLiteDatabase db, String address, String groupId, ContentValues message) {
		// A non-empty group id wins and is looked up alone; otherwise the address is matched only
		// among conversations without a group id, so a group and a one-to-one chat with one
		// address stay apart.
		boolean group = !TextUtils.isEmpty(groupId);
		Cursor cursor = group
				? db.query("threads_table", new String[]{"_id"}, "group_id=?", new String[]{groupId}, null, null, null)
				: db.query("threads_table", new String[]{"_id"}, "address=? AND (group_id IS NULL OR group_id='')",
				new String[]{String.valueOf(address)}, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		ContentValues thread = new ContentValues();
		thread.put("address", address);
		if (group) {
			thread.put("group_id", groupId);
		}
		// message is null on the get_thread_id path, so such a conversation starts with only its
		// address and group id until refreshThreads fills it.
		if (message != null) {
			thread.put("date", message.getAsLong("date"));
			thread.put("group_name", message.getAsString("group_name"));
			thread.put("is_speed_send", message.getAsString("is_speed_send"));
			thread.put("native_thread_id", message.getAsLong("native_thread_id"));
			thread.put("hidden", message.getAsInteger("hidden"));
			thread.put("subject", message.getAsString("subject"));
		}
		return db.insert("threads_table", null, thread);
	}

	/**
	 * Brings one conversation, or all when threadId is null, in line with its messages (drafts
	 * left out) as NCEMessageServiceImpl.refreshThread does: counts, last message, its date and
	 * its sender as "address_type".
	 */
	private void refreshThreads(SQLiteDatabase db, Long threadId) {
		// Messages of type 3 are left out of the count and of the newest-message lookups.
		String messages = " FROM sms WHERE sms.thread_id=threads_table._id AND sms.type<>3";
		// The newest message: latest date, ties broken by the larger _id.
		String latest = messages + " ORDER BY sms.date DESC, sms._id DESC LIMIT 1)";
		// unread_count counts only type 1 rows with read=0. With no messages left, snippet becomes
		// '' while date, last_update, last_sender and is_local keep their old values; last_sender
		// for address 555 of type 2 reads "555_2".
		String statement = "UPDATE threads_table SET"
				+ " message_count=(SELECT COUNT(*)" + messages + "),"
				+ " unread_count=(SELECT COUNT(*) FROM sms WHERE sms.thread_id=threads_table._id AND sms.type=1 AND sms.read=0),"
				+ " snippet=COALESCE((SELECT sms.body" + latest + ", ''),"
				+ " group_snippet=CASE WHEN group_id IS NULL OR group_id='' THEN group_snippet"
				+ " ELSE COALESCE((SELECT sms.body" + latest + ", '') END,"
				+ " date=COALESCE((SELECT sms.date" + latest + ", date),"
				+ " last_update=COALESCE((SELECT sms.date" + latest + ", last_update),"
				+ " last_sender=COALESCE((SELECT sms.address || '_' || sms.type" + latest + ", last_sender),"
				+ " is_local=COALESCE((SELECT sms.native_id IS NULL" + latest + ", is_local)";
		if (threadId == null) {
			db.execSQL(statement);
		} else {
			db.execSQL(statement + " WHERE _id=?", new Object[]{threadId});
		}
	}
}
