/*
 * Turns the open conversation's message cursor into a list of Message objects for the conversation
 * screen. loadMessages keeps the cursor, reads every row on the calling thread, and delivers the
 * list to messageLoaderListener. It calls the listener directly on the main thread and posts to a
 * main-looper handler from any other thread. With no listener set, the rows are still read but the
 * list is dropped.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the message cursor of the open conversation into Message rows and hands them to the
 * conversation screen (messageLoaderListener) on the main thread.
 */
public class NCEMessagesImpl {

    private static final String TAG = NCEMessagesImpl.class.getSimpleName();

    private static NCEMessagesImpl instance;

    public MessageLoaderListener messageLoaderListener;

    private Cursor cursor;
    /**
     * Bound to the main looper, so posted deliveries run on the UI thread whichever thread called
     * loadMessages.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private NCEMessagesImpl() {
    }

    public static synchronized NCEMessagesImpl getInstance() {
        if (instance == null) {
            instance = new NCEMessagesImpl();
        }
        return instance;
    }

    public final Cursor getCursor() {
        return cursor;
    }

    /**
     * Same as loadMessages: the cursor is kept and its rows are delivered.
     */
    public final void setCursor(Cursor cursor) {
        loadMessages(cursor);
    }

    /** Reads every row of the cursor; a null or closed cursor gives an empty list. */
    public final void loadMessages(Cursor cursor) {
        this.cursor = cursor;
        // Reading happens before the listener check and on the caller's thread, so a large cursor
        // blocks whichever thread calls this.
        final List<Message> messages = readMessages(cursor);
        // Taken into a local, so a listener swapped in before a posted delivery runs does not
        // receive this list.
        final MessageLoaderListener target = messageLoaderListener;
        if (target == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.onMessagesLoaded(messages);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    target.onMessagesLoaded(messages);
                }
            });
        }
    }

    static List<Message> readMessages(Cursor cursor) {
        List<Message> messages = new ArrayList<>();
        if (cursor == null || cursor.isClosed()) {
            return messages;
        }
        // getColumnIndex gives -1 for an absent column. Every column but _id is checked for that
        // below, and an absent one falls back to 0, 0L or null.
        int id = cursor.getColumnIndex("_id");
        int nativeId = cursor.getColumnIndex("native_id");
        int hidden = cursor.getColumnIndex("hidden");
        int address = cursor.getColumnIndex("address");
        int type = cursor.getColumnIndex("type");
        int body = cursor.getColumnIndex("body");
        int isMms = cursor.getColumnIndex("is_mms");
        int status = cursor.getColumnIndex("status");
        int date = cursor.getColumnIndex("date");
        int uuid = cursor.getColumnIndex("uuid");
        int chargeType = cursor.getColumnIndex("charge_type");
        int groupId = cursor.getColumnIndex("group_id");
        // An empty cursor fails moveToFirst and yields an empty list. Reading starts at the first
        // row whatever the earlier position was and leaves the cursor past the last row.
        if (cursor.moveToFirst()) {
            do {
                // native_id also becomes 0 when its value is SQL NULL, not only when the column is
                // absent.
                messages.add(new Message(cursor.getString(id),
                        nativeId < 0 || cursor.isNull(nativeId) ? 0 : cursor.getInt(nativeId),
                        hidden < 0 ? 0 : cursor.getInt(hidden),
                        address < 0 ? null : cursor.getString(address),
                        type < 0 ? 0 : cursor.getInt(type),
                        body < 0 ? null : cursor.getString(body),
                        isMms < 0 ? 0 : cursor.getInt(isMms),
                        status < 0 ? 0 : cursor.getInt(status),
                        date < 0 ? 0L : cursor.getLong(date),
                        uuid < 0 ? null : cursor.getString(uuid),
                        chargeType < 0 ? null : cursor.getString(chargeType),
                        groupId < 0 ? null : cursor.getString(groupId)));
            } while (cursor.moveToNext());
        }
        return messages;
    }

    public interface MessageLoaderListener {
        void onMessagesLoaded(List<Message> messages);
    }
}
