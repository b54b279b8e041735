package ph.privivex.nce.messages;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.List;

/**
 * Turns the conversation cursor into the thread list (through ThreadListCacher) for the screens
 * that search it: the messages page (listener) and the compose screen (loaderListener).
 */
public class NCEConversationsImpl implements ThreadListCacher.ThreadListCacherListener {

    private static final String TAG = NCEConversationsImpl.class.getSimpleName();

    private static NCEConversationsImpl instance;

    public ConversationLoaderListener listener;
    public ConversationLoaderListener loaderListener;

    /** The cursor of the last list built. */
    public Cursor cursor;
    /** The conversation cursor the compose screen holds. */
    public Cursor conversationsCursor;

    private ThreadListCacher cacher;

    private NCEConversationsImpl() {
    }

    public static synchronized NCEConversationsImpl getInstance() {
        if (instance == null) {
            instance = new NCEConversationsImpl();
        }
        return instance;
    }

    /** Builds the thread list of the cursor off the main thread; a running build is cancelled. */
    public final void loadConversations(Cursor cursor) {
        this.cursor = cursor;
        if (cacher != null) {
            cacher.cancel(true);
        }
        cacher = new ThreadListCacher();
        cacher.listener = this;
        cacher.execute((Object[]) new Cursor[]{copyOf(cursor)});
    }

    /** The rows of the cursor, read on the main thread, so the build moves no cursor that a list shows from. */
    private static Cursor copyOf(Cursor cursor) {
        if (cursor == null || cursor.isClosed()) {
            return cursor;
        }
        MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
        int position = cursor.getPosition();
        for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
            MatrixCursor.RowBuilder row = copy.newRow();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.add(cursor.getString(i));
            }
        }
        cursor.moveToPosition(position);
        return copy;
    }

    public final void setConversationsCursor(Cursor cursor) {
        conversationsCursor = cursor;
        loadConversations(cursor);
    }

    /** As setConversationsCursor; then runs once the listeners have the thread list. */
    public final void setConversationsCursor(Cursor cursor, Runnable then) {
        whenLoaded = then;
        setConversationsCursor(cursor);
    }

    private Runnable whenLoaded;

    /** True while the listeners take a thread list. */
    public boolean delivering;

    @Override
    public void onThreadsLoaded(List<MessageThread> list) {
        delivering = true;
        if (listener != null) {
            listener.onConversationsLoaded(list);
        }
        if (loaderListener != null && loaderListener != listener) {
            loaderListener.onConversationsLoaded(list);
        }
        delivering = false;
        Runnable then = whenLoaded;
        whenLoaded = null;
        if (then != null) {
            then.run();
        }
    }

    public interface ConversationLoaderListener {
        void onConversationsLoaded(List<MessageThread> threads);
    }
}
