/*
 * Closes the cursor from a finished one-to-one message query when it is posted to the details
 * view's UI handler. A null cursor is skipped.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

class QueryCursorCloseRunnable implements Runnable {
    final MessagesQueryCallback callback;
    final Cursor cursor;

    QueryCursorCloseRunnable(MessagesQueryCallback callback, Cursor cursor) {
        this.callback = callback;
        this.cursor = cursor;
    }

    @Override
    public void run() {
        if (this.cursor != null) {
            this.cursor.close();
        }
    }
}
