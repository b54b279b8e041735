package ph.privivex.nce.client.service.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.database.NCEDatabase;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.messages.NCEConversationsImpl;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.utils.SmsMmsUtils;
import ph.privivex.nce.utils.StringUtils;

/**
 * The app's message store: the "sms" table (every message, SMS and chat, one row each) and the
 * "threads_table" (one row a conversation, keyed by address or by group id) of NCEDatabase. Writes
 * go to the tables and then notify the messages provider's URIs, which the screens observe.
 * Message types follow the phone's SMS store: 1 received, 2 sent, 3 draft, 4 outbox, 5 failed.
 */
public class NCEMessageServiceImpl {

    private static final String TAG = NCEMessageServiceImpl.class.getSimpleName();

    /** The columns of threads_table in the order the thread list reads them (0-23). */
    public static final String[] THREAD_PROJECTION = new String[]{
            "_id", "address", "snippet", "date", "message_count", "is_local", "unread_count", "group_id",
            "group_snippet", "subject", "type", "is_speed_send", "last_sender", "last_update", "payload",
            "geo_payload", "ad", "ad_date", "link_limit", "time_of_expiry", "promo_links", "sent_link", "group_name",
            "rejoin_pending"};

    private static NCEMessageServiceImpl instance;

    public ContentResolver resolver;
    public ContentResolver contentResolver;
    public RoomChangeListener roomChangeListener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Thread key (address or group id) -> time until which the conversation is muted. */
    private static final Map<String, Long> muteUntil = new ConcurrentHashMap<>();
    private boolean stopped = false;

    private NCEMessageServiceImpl(ContentResolver resolver) {
        this.resolver = resolver;
        this.contentResolver = resolver;
    }

    public static synchronized void init() {
        if (instance == null) {
            instance = new NCEMessageServiceImpl(VoopeeApplication.getAppContext().getContentResolver());
        }
    }

    public static synchronized NCEMessageServiceImpl getInstance() {
        if (instance == null) {
            init();
        }
        return instance;
    }

    /** Drops the cached thread and message values, so the next load reads the store again. */
    public static void reset() {
        MessagesCache cache = MessagesCache.getInstance();
        // the compose screen releases the thread cache when it closes
        if (cache.threadCache != null) {
            cache.threadCache.evictAll();
        }
        cache.threadsCache.evictAll();
        cache.messageCache.evictAll();
        cache.snippets.evictAll();
    }

    public final void start() {
        stopped = false;
    }

    /** Store updates asked for while stopped are dropped. */
    public final void stop() {
        stopped = true;
    }

    /**
     * Updates messages off the main thread, as AsyncQueryHandler.startUpdate does; the token and
     * cookie only identify the request.
     */
    public final void startUpdate(final int token, final Object cookie, final Uri uri, final ContentValues values,
            final String selection, final String[] selectionArgs) {
        if (stopped) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String table = uri.toString().startsWith(NCEMessagingContract.Sms.threadsUri.toString())
                        ? "threads_table" : "sms";
                int rows = db().update(table, values, selection, selectionArgs);
                Log.v(TAG, "update " + token + " " + cookie + ": " + rows);
                notifyChanged();
            }
        }, "MessageUpdateThread").start();
    }

    private static SQLiteDatabase db() {
        return NCEDatabase.getDatabase();
    }

    private void notifyChanged() {
        resolver.notifyChange(NCEMessagingContract.Sms.messagesSmsUri, null);
        resolver.notifyChange(NCEMessagingContract.Sms.threadsUri, null);
    }

    // ------------------------------------------------------------------ selections

    private static String threadKeySelection(String address, String groupId) {
        return !TextUtils.isEmpty(groupId) ? "group_id = ?" : "address = ? AND group_id IS NULL";
    }

    private static String[] threadKeyArgs(String address, String groupId) {
        return new String[]{!TextUtils.isEmpty(groupId) ? groupId : threadAddress(address)};
    }

    /**
     * The address a one-to-one conversation is kept under: that of the conversation with the same
     * number however it is written ("+63 917 000 0002", "639170000002"), else the number in digits
     * only, as the conversation screens take it (SMSDetailsView.numericPattern).
     */
    public static String threadAddress(String address) {
        if (address == null || address.contains(";") || !address.matches("[+0-9\\s()-]+")) {
            return address;
        }
        String key = StringUtils.normalizeNumber(address);
        Cursor cursor = db().query("threads_table", new String[]{"address"}, "group_id IS NULL", null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                String known = cursor.getString(0);
                if (known != null && !known.contains(";") && key.equals(StringUtils.normalizeNumber(known))) {
                    return known;
                }
            }
        } finally {
            cursor.close();
        }
        return StringUtils.cleanNumber(address);
    }

    // ------------------------------------------------------------------ queries

    /**
     * Queries one of the messages provider's URIs off the main thread and hands the cursor to the
     * callback on the main thread. For the "limited" URIs the last argument is the number of
     * newest rows wanted; the rows come oldest first.
     */
    public final void query(final Callback callback, final Uri uri, final String selection, final String limit) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = queryNow(uri, selection, limit);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onResult(cursor);
                            callback.onCursorLoaded(cursor);
                            callback.onComplete(cursor);
                        }
                    }
                });
            }
        }, "MessageQueryThread").start();
    }

    private Cursor queryNow(Uri uri, String selection, String limit) {
        try {
            return resolver.query(uri, null, selection, null, limit);
        } catch (RuntimeException e) {
            Log.e(TAG, "query " + uri + " failed", e);
            return null;
        }
    }

    /** The conversation list, newest first, with the columns of {@link #THREAD_PROJECTION}. */
    public final void loadConversationThreads(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = queryThreads();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(cursor);
                    }
                });
            }
        }, "ThreadQueryThread").start();
    }

    /**
     * The conversations. NCEConversationsImpl first builds the thread list of the screens that
     * search them (the compose screen filters it), then the listener gets the cursor, from its
     * start. A load asked for while those screens take the list goes to the listener alone.
     */
    public final void loadThreads(final ThreadLoadListener listener) {
        final boolean handOn = !NCEConversationsImpl.getInstance().delivering;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = queryThreads();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!handOn) {
                            listener.onThreadsLoaded(cursor);
                            return;
                        }
                        NCEConversationsImpl.getInstance().setConversationsCursor(cursor, new Runnable() {
                            @Override
                            public void run() {
                                cursor.moveToPosition(-1);
                                listener.onThreadsLoaded(cursor);
                            }
                        });
                    }
                });
            }
        }, "ThreadQueryThread").start();
    }

    /** The conversations; the cursor is told when they change (threadsUri). */
    private Cursor queryThreads() {
        Cursor cursor = db().query("threads_table", THREAD_PROJECTION, "message_count > 0 OR (draft IS NOT NULL AND draft <> '')",
                null, null, null, "date DESC");
        cursor.setNotificationUri(resolver, NCEMessagingContract.Sms.threadsUri);
        return cursor;
    }

    private static String firstValue(String table, String[] columns, String selection, String[] args, String order) {
        Cursor cursor = null;
        try {
            cursor = db().query(table, columns, selection, args, null, null, order, "1");
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "query failed: " + selection, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return "";
    }

    /** The first value of the column among the messages matching the selection, or "". */
    public static String queryValue(String[] columns, String selection, String[] args, String order) {
        return firstValue("sms", columns, selection, args, order);
    }

    public static String queryColumn(String[] columns, String selection, String[] args, String order) {
        return firstValue("sms", columns, selection, args, order);
    }

    public final String querySingleValue(String[] columns, String selection, String[] args, String order) {
        return firstValue("threads_table", columns, selection, args, order);
    }

    public final String queryString(String[] columns, String selection, String[] args, String order) {
        return firstValue("sms", columns, selection, args, order);
    }

    public static boolean hasRows(Cursor cursor) {
        if (cursor == null) {
            return false;
        }
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }

    /** Group details as SmsMmsUtils.getMessageDetails reads them: id, name, members, members. */
    public final Cursor getMessageDetailsCursor(String groupId) {
        return db().rawQuery("SELECT group_id, group_name, address, address, _id, _id, date, unread_count, type, 0"
                + " FROM threads_table WHERE group_id = ?", new String[]{groupId});
    }

    /** Group id, name, members, status, admin, disabled state and room type of a group thread. */
    public final Cursor getGroupInfoCursor(String groupId) {
        return db().rawQuery("SELECT group_id, group_name, address, NULL, admin, is_disabled, room_type FROM threads_table WHERE group_id = ?",
                new String[]{groupId});
    }

    // ------------------------------------------------------------------ threads

    /** The thread id of a conversation, or -1 when it has none yet. */
    public final int findThreadId(String address, String groupId) {
        String id = firstValue("threads_table", new String[]{"_id"}, threadKeySelection(address, groupId),
                threadKeyArgs(address, groupId), null);
        return TextUtils.isEmpty(id) ? -1 : Integer.parseInt(id);
    }

    public static MessageThread findThread(String address, String groupId) {
        Cursor cursor = db().query("threads_table", null, threadKeySelection(address, groupId),
                threadKeyArgs(address, groupId), null, null, null, "1");
        try {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            MessageThread thread = new MessageThread(cursor.getString(cursor.getColumnIndex("address")),
                    cursor.getString(cursor.getColumnIndex("group_id")),
                    !cursor.isNull(cursor.getColumnIndex("group_id")));
            thread.threadId = cursor.getInt(cursor.getColumnIndex("_id"));
            thread.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
            thread.messageCount = cursor.getInt(cursor.getColumnIndex("message_count"));
            thread.unreadCount = cursor.getInt(cursor.getColumnIndex("unread_count"));
            thread.nativeThreadId = cursor.getInt(cursor.getColumnIndex("native_thread_id"));
            thread.admin = cursor.getString(cursor.getColumnIndex("admin"));
            thread.roomType = cursor.getInt(cursor.getColumnIndex("room_type"));
            thread.isDisabled = cursor.getInt(cursor.getColumnIndex("is_disabled"));
            thread.draftText = cursor.getString(cursor.getColumnIndex("draft"));
            Long muted = muteUntil.get(!TextUtils.isEmpty(groupId) ? groupId : address);
            thread.muteDuration = muted != null ? muted : 0L;
            return thread;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the thread id of the conversation, making its row when missing. For a group, address
     * holds the members joined with ';'.
     */
    public final synchronized int ensureThread(String address, String groupId, String groupName) {
        int id = findThreadId(address, groupId);
        if (id >= 0) {
            return id;
        }
        ContentValues values = new ContentValues();
        values.put("address", TextUtils.isEmpty(groupId) ? threadAddress(address) : address);
        values.put("date", System.currentTimeMillis());
        if (!TextUtils.isEmpty(groupId)) {
            values.put("group_id", groupId);
            values.put("group_name", groupName);
        }
        return (int) db().insert("threads_table", null, values);
    }

    /**
     * Recomputes the conversation's row from its messages: count, unread count, last message,
     * date and last sender.
     */
    public final synchronized void refreshThread(String address, String groupId, boolean notify) {
        int threadId = findThreadId(address, groupId);
        if (threadId < 0) {
            return;
        }
        String where = "thread_id = ? AND type <> 3";
        String[] args = new String[]{String.valueOf(threadId)};
        ContentValues values = new ContentValues();
        Cursor cursor = db().query("sms", new String[]{"body", "date", "address", "type", "native_id", "native_thread_id"},
                where, args, null, null, "date DESC, _id DESC");
        try {
            values.put("message_count", cursor.getCount());
            if (cursor.moveToFirst()) {
                String body = cursor.getString(0);
                values.put("snippet", body);
                values.put("date", cursor.getLong(1));
                values.put("last_update", cursor.getLong(1));
                values.put("last_sender", cursor.getString(2) + "_" + cursor.getInt(3));
                if (!TextUtils.isEmpty(groupId)) {
                    values.put("group_snippet", body);
                }
                values.put("is_local", cursor.isNull(4) ? 1 : 0);
                if (!cursor.isNull(5)) {
                    values.put("native_thread_id", cursor.getInt(5));
                }
            } else {
                values.put("snippet", "");
                values.put("group_snippet", "");
            }
        } finally {
            cursor.close();
        }
        values.put("unread_count", countUnread(threadId));
        db().update("threads_table", values, "_id = ?", args);
        if (notify) {
            notifyChanged();
        }
    }

    private static int countUnread(int threadId) {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM sms WHERE thread_id = ? AND type = 1 AND read = 0",
                new String[]{String.valueOf(threadId)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public final void updateThread(String address, String groupId, boolean notify) {
        refreshThread(address, TextUtils.isEmpty(groupId) ? null : groupId, notify);
    }

    public final void createGroupThread(String address, String groupId, String groupName) {
        ensureThread(address, groupId, groupName);
        notifyChanged();
    }

    public final void renameGroup(String groupId, String groupName) {
        ContentValues values = new ContentValues();
        values.put("group_name", groupName);
        db().update("threads_table", values, "group_id = ?", new String[]{groupId});
        db().update("sms", values, "group_id = ?", new String[]{groupId});
        notifyChanged();
    }

    /**
     * A group the phone holds no room answer for (made from a received message) asks the server for
     * its room when it is opened (SMSDetailsView.updateGroupThread).
     */
    public final void setRejoinPending(String groupId) {
        ContentValues values = new ContentValues();
        values.put("rejoin_pending", 1);
        db().update("threads_table", values, "group_id = ?", new String[]{groupId});
    }

    /** The group keeps its admin as the server's room names it, which a later start reads back (getGroupInfoCursor). */
    public final void setGroupAdmin(String groupId, String admin) {
        ContentValues values = new ContentValues();
        values.put("admin", admin);
        db().update("threads_table", values, "group_id = ?", new String[]{groupId});
    }

    /**
     * A room another member changed, as the server tells it: the group takes the room's name and
     * members (its participants with the user, as SMSDetailsView's onRoomChanged joins them, which a
     * later start reads back), and the open group is told of the update.
     */
    public final void insertRoomEvent(Room room) {
        boolean isNameChanged = !TextUtils.isEmpty(room.name);
        if (isNameChanged) {
            renameGroup(room.groupId, room.name);
        }
        if (!TextUtils.isEmpty(room.participants)) {
            ContentValues members = new ContentValues();
            members.put("address", SmsMmsUtils.sortAndJoinAddresses(SmsMmsUtils.normalizeAddressList(room.participants.replace("_", ";"))));
            db().update("threads_table", members, "group_id = ?", new String[]{room.groupId});
        }
        if (roomChangeListener != null) {
            roomChangeListener.onRoomChanged(room, isNameChanged, false, true);
        }
    }

    /** Disabled state (1 = members can no longer reply) of a group thread. */
    public static int getDisabledState(String groupId) {
        String value = firstValue("threads_table", new String[]{"is_disabled"}, "group_id = ?", new String[]{groupId}, null);
        return TextUtils.isEmpty(value) ? 0 : Integer.parseInt(value);
    }

    /** Removes the conversation with all its messages. */
    public final void deleteThread(String address, boolean notify) {
        int threadId = findThreadId(address, null);
        if (threadId >= 0) {
            db().delete("sms", "thread_id = ?", new String[]{String.valueOf(threadId)});
            db().delete("threads_table", "_id = ?", new String[]{String.valueOf(threadId)});
        }
        if (notify) {
            notifyChanged();
        }
    }

    public final void deleteGroupThread(String groupId, boolean notify) {
        db().delete("sms", "group_id = ?", new String[]{groupId});
        db().delete("threads_table", "group_id = ?", new String[]{groupId});
        if (notify) {
            notifyChanged();
        }
    }

    /** Removes the messages of a conversation and keeps its (now empty) row. */
    public final void clearMessages(String address, boolean notify) {
        int threadId = findThreadId(address, null);
        if (threadId >= 0) {
            db().delete("sms", "thread_id = ? AND type <> 3", new String[]{String.valueOf(threadId)});
            refreshThread(address, null, notify);
        }
    }

    public final void clearGroupMessages(String groupId, boolean notify) {
        db().delete("sms", "group_id = ? AND type <> 3", new String[]{groupId});
        refreshThread(null, groupId, notify);
    }

    public final void clearConversation(String address, String groupId, boolean notify) {
        if (!TextUtils.isEmpty(groupId)) {
            clearGroupMessages(groupId, notify);
        } else {
            clearMessages(address, notify);
        }
    }

    /** Zeroes the counts of a conversation whose messages were removed. */
    public final void clearThreadStats(String address, String groupId, boolean notify) {
        ContentValues values = new ContentValues();
        values.put("message_count", 0);
        values.put("unread_count", 0);
        values.put("snippet", "");
        db().update("threads_table", values, threadKeySelection(address, groupId), threadKeyArgs(address, groupId));
        if (notify) {
            notifyChanged();
        }
    }

    /** Drops a conversation row that no longer has messages. */
    public final void markThreadDeleted(String address, String groupId, boolean notify) {
        db().delete("threads_table", threadKeySelection(address, groupId) + " AND message_count = 0 AND (draft IS NULL OR draft = '')",
                threadKeyArgs(address, groupId));
        if (notify) {
            notifyChanged();
        }
    }

    /** Marks the conversation seen: its messages are read and its unread count is 0. */
    public final void markThreadState(String address, String groupId, String messageId) {
        markAsRead(address, groupId, messageId);
    }

    // ------------------------------------------------------------------ read state

    public final int countUnreadMessages(String address, String groupId) {
        int threadId = findThreadId(address, groupId);
        return threadId < 0 ? 0 : countUnread(threadId);
    }

    public static int getUnreadCount(String address, String groupId) {
        return getInstance().countUnreadMessages(address, groupId);
    }

    /** Marks every received message of the conversation read; with a message id, only that one. */
    public final void markAsRead(String address, String groupId, String messageId) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        if (!TextUtils.isEmpty(messageId)) {
            db().update("sms", values, "_id = ?", new String[]{messageId});
        } else {
            int threadId = findThreadId(address, groupId);
            if (threadId < 0) {
                return;
            }
            db().update("sms", values, "thread_id = ? AND read = 0", new String[]{String.valueOf(threadId)});
        }
        refreshThread(address, groupId, false);
        notifyChanged();
    }

    /** Marks the one message read; key is its id. */
    public final void markAsRead(String address, String key, boolean notify) {
        markMessageRead(address, key, notify);
    }

    public final void markMessageRead(String address, String messageId, boolean notify) {
        if (TextUtils.isEmpty(messageId)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("seen", 1);
        db().update("sms", values, "_id = ?", new String[]{messageId});
        refreshThreadOfMessage(messageId);
        if (notify) {
            notifyChanged();
        }
    }

    public final void markAsViewed(String address, String messageId, boolean notify) {
        markMessageRead(address, messageId, notify);
    }

    /** A media message with a view timer was seen; it is read from now on. */
    public final void notifyMessageViewed(String address, String path, String caption, String messageId) {
        markMessageRead(address, messageId, true);
    }

    private void refreshThreadOfMessage(String messageId) {
        Cursor cursor = db().query("sms", new String[]{"address", "group_id"}, "_id = ?", new String[]{messageId},
                null, null, null);
        try {
            if (cursor.moveToFirst()) {
                refreshThread(cursor.getString(0), cursor.getString(1), false);
            }
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ messages

    /**
     * Stores one message and updates its conversation. Returns the message id.
     */
    public final long insertMessage(String address, String body, int type, String groupId, String groupName,
            int status, String chargeType, String uuid, boolean read, long date) {
        String key = TextUtils.isEmpty(groupId) ? null : groupId;
        int threadId = ensureThread(address, key, groupName);
        if (key == null) {
            address = threadAddress(address);
        }
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("date_sent", date);
        values.put("type", type);
        values.put("status", status);
        values.put("read", read ? 1 : 0);
        values.put("seen", read ? 1 : 0);
        values.put("charge_type", chargeType);
        values.put("uuid", uuid);
        values.put("hidden", 1);
        if (body != null && body.startsWith("{")) {
            values.put("is_mms", 1);
        }
        if (key != null) {
            values.put("group_id", key);
            values.put("group_name", groupName);
        }
        long id = db().insert("sms", null, values);
        refreshThread(address, key, false);
        notifyChanged();
        return id;
    }

    /** Sets the status and type of a stored message (sent, delivered, failed). */
    public final void updateMessageStatus(long messageId, int type, int status) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("status", status);
        db().update("sms", values, "_id = ?", new String[]{String.valueOf(messageId)});
        notifyChanged();
    }

    public final void updateMessageBody(long messageId, String body) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        db().update("sms", values, "_id = ?", new String[]{String.valueOf(messageId)});
        notifyChanged();
    }

    /** Links a stored message to its copy in the phone's SMS store, so the copy is not synced back. */
    public final void setNativeId(long messageId, long nativeId) {
        ContentValues values = new ContentValues();
        values.put("native_id", nativeId);
        db().update("sms", values, "_id = ?", new String[]{String.valueOf(messageId)});
    }

    /** Marks a failed message as being sent again (outbox), part by part. */
    public final void updateMessageParts(int messageId, int parts, String address, int messageType, boolean outbox, int part) {
        ContentValues values = new ContentValues();
        values.put("type", outbox ? 4 : messageType);
        db().update("sms", values, "_id = ?", new String[]{String.valueOf(messageId)});
        notifyChanged();
    }

    /** Marks the outgoing messages to the number (or the group) that are still pending as failed. */
    public final void updateFailedMessages(String number, String groupId) {
        ContentValues values = new ContentValues();
        values.put("type", 5);
        if (!TextUtils.isEmpty(groupId)) {
            db().update("sms", values, "group_id = ? AND type IN (4, 6)", new String[]{groupId});
        } else {
            db().update("sms", values, "address = ? AND group_id IS NULL AND type IN (4, 6)", new String[]{threadAddress(number)});
        }
        notifyChanged();
    }

    public final void deleteMessage(int messageId, int flags, String address, int subId, boolean notify, int part) {
        Cursor cursor = db().query("sms", new String[]{"address", "group_id"}, "_id = ?",
                new String[]{String.valueOf(messageId)}, null, null, null);
        String messageAddress = address;
        String groupId = null;
        try {
            if (cursor.moveToFirst()) {
                messageAddress = cursor.getString(0);
                groupId = cursor.getString(1);
            }
        } finally {
            cursor.close();
        }
        db().delete("sms", "_id = ?", new String[]{String.valueOf(messageId)});
        refreshThread(messageAddress, groupId, false);
        if (notify) {
            notifyChanged();
        }
    }

    /** Sends a plain text to a number through the SMS service, as the settings screens do. */
    public final void sendMessage(String messageId, String text, String recipient) {
        NCESMSServiceImpl.getInstance().sendSms(recipient, text);
    }

    // ------------------------------------------------------------------ drafts

    public static String getDraft(String address, String groupId) {
        String draft = firstValue("threads_table", new String[]{"draft"}, threadKeySelection(address, groupId),
                threadKeyArgs(address, groupId), null);
        return TextUtils.isEmpty(draft) ? null : draft;
    }

    public final void saveDraft(String address, String groupId, String text, int speedSend) {
        String key = TextUtils.isEmpty(groupId) ? null : groupId;
        if (TextUtils.isEmpty(text == null ? null : text.trim())) {
            deleteDraft(address, key);
            return;
        }
        ensureThread(address, key, null);
        ContentValues values = new ContentValues();
        values.put("draft", text);
        values.put("is_speed_send", speedSend == 1 ? "1" : null);
        db().update("threads_table", values, threadKeySelection(address, key), threadKeyArgs(address, key));
        notifyChanged();
    }

    /** key is the group id when isGroup, else the address. */
    public final void saveDraft(String key, String text, boolean isGroup) {
        saveDraft(isGroup ? null : key, isGroup ? key : null, text, 0);
    }

    public final void updateDraft(String key, String text, boolean isGroup) {
        saveDraft(key, text, isGroup);
    }

    public final void updateDraft(String address, String text, String groupId) {
        saveDraft(address, groupId, text, 0);
    }

    public final void deleteDraft(String address, String groupId) {
        ContentValues values = new ContentValues();
        values.putNull("draft");
        db().update("threads_table", values, threadKeySelection(address, groupId), threadKeyArgs(address, groupId));
        notifyChanged();
    }

    // ------------------------------------------------------------------ muting

    public final void setConversationMuted(String address, String groupId, boolean muted) {
        setMuted(address, groupId, muted);
    }

    /** Mutes the conversation (until changed again) or unmutes it. */
    public final void setMuted(String address, String groupId, boolean muted) {
        String key = !TextUtils.isEmpty(groupId) ? groupId : address;
        if (key == null) {
            return;
        }
        if (muted) {
            muteUntil.put(key, Long.MAX_VALUE);
        } else {
            muteUntil.remove(key);
        }
        notifyChanged();
    }

    public final long getMuteUntil(String address, String groupId) {
        String key = !TextUtils.isEmpty(groupId) ? groupId : address;
        Long until = key == null ? null : muteUntil.get(key);
        if (until == null || until <= System.currentTimeMillis()) {
            return 0L;
        }
        return until;
    }

    public final boolean hasMutedThreads() {
        return getMutedThreadCount() > 0;
    }

    /** The number of muted conversations; mutes whose time has passed are dropped first. */
    public final int getMutedThreadCount() {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, Long> entry : muteUntil.entrySet()) {
            if (entry.getValue() <= now) {
                muteUntil.remove(entry.getKey());
            }
        }
        return muteUntil.size();
    }

    // ------------------------------------------------------------------ listeners

    public interface RoomChangeListener {
        void onRoomChanged(Room room, boolean isNameChanged, boolean isStatusChanged, boolean isUpdate);
    }

    public interface ThreadLoadListener {
        void onThreadsLoaded(Cursor cursor);
    }
}
