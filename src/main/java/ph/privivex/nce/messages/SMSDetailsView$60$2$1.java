package ph.privivex.nce.messages;

import android.database.Cursor;

/**
 * Closes the query cursor on the UI handler. A null cursor is skipped.
 */
class SMSDetailsView$60$2$1 implements Runnable {
    final SMSDetailsView$60$2 callback;
    final Cursor cursor;

    SMSDetailsView$60$2$1(SMSDetailsView$60$2 callback, Cursor cursor) {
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
