package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.model.Callback;

class SMSDetailsView$42 extends Callback {
    final SMSDetailsView this$0;

    SMSDetailsView$42(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onCursorLoaded(Object mCursorResult) {
        Cursor cursor = (Cursor) mCursorResult;
        // The previous cursor is closed before being replaced, so only the newest one stays open.
        if (this.this$0.messageCursor != null) {
            this.this$0.messageCursor.close();
        }
        this.this$0.messageCursor = cursor;

        NCEMessagesImpl.getInstance().setCursor(cursor);

        // The reload flag is cleared once the new cursor is in place.
        if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
        }
    }
}
