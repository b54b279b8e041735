package ph.privivex.nce.messages;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.database.model.NCEMessagingContract;
import ph.privivex.nce.model.Callback;

/**
 * Waits for the message store's answers, which arrive on the main thread after work on a
 * background thread.
 */
final class MessagesTestSupport {

    private MessagesTestSupport() {
    }

    interface Condition {
        boolean met();
    }

    static void await(Condition condition) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("timed out");
    }

    /** The conversation list as the messages page loads it. */
    static Cursor conversations() {
        final AtomicReference<Cursor> result = new AtomicReference<>();
        NCEMessageServiceImpl.getInstance().loadConversationThreads(new Callback() {
            @Override
            public void onResult(Object cursor) {
                result.set((Cursor) cursor);
            }
        });
        await(new Condition() {
            @Override
            public boolean met() {
                return result.get() != null;
            }
        });
        return result.get();
    }

    /** The newest messages of a one-to-one conversation, oldest first, as the conversation loads them. */
    static Cursor messagesOf(String address) {
        final AtomicReference<Cursor> result = new AtomicReference<>();
        NCEMessageServiceImpl.getInstance().query(new Callback() {
            @Override
            public void onResult(Object cursor) {
                result.set((Cursor) cursor);
            }
        }, NCEMessagingContract.Sms.smsLimitedUri, "address = '" + address + "' and group_id is null", "30");
        await(new Condition() {
            @Override
            public boolean met() {
                return result.get() != null;
            }
        });
        return result.get();
    }
}
