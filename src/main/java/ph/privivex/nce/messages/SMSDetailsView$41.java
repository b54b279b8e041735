package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.model.Callback;

class SMSDetailsView$41 extends Callback {
    final SMSDetailsView this$0;

    SMSDetailsView$41(SMSDetailsView this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void onCursorLoaded(Object mCursorResult) {
        Cursor cursor = (Cursor) mCursorResult;
        // The previous cursor is closed before the swap, so only one stays open at a time.
        if (this.this$0.messageCursor != null) {
            this.this$0.messageCursor.close();
        }
        this.this$0.messageCursor = cursor;

        // Both the sent or received flag and the reload flag are cleared once the new cursor is
        // stored.
        if (SMSDetailsView.receivedOrSentSms) {
            SMSDetailsView.receivedOrSentSms = false;
        }

        NCEMessagesImpl.getInstance().setCursor(cursor);

        if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
        }
    }
}
