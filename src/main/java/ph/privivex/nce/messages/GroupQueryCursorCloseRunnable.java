/*
 * Closes the cursor from a finished group-message query when it is posted to the details view's UI
 * handler. A null cursor is skipped.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

class GroupQueryCursorCloseRunnable implements Runnable {
    final GroupMessagesQueryCallback callback;
    final Cursor cursor;

    GroupQueryCursorCloseRunnable(GroupMessagesQueryCallback callback, Cursor cursor) {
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
