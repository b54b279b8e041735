/*
 * Applies a message cursor loaded after a message was sent or received. The SMSDetailsView's
 * previous cursor is closed, the new one is stored on the view and in NCEMessagesImpl, and the
 * static receivedOrSentSms flag is cleared.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.model.Callback;

class SentOrReceivedCursorCallback extends Callback {
    final SMSDetailsView detailsView;

    SentOrReceivedCursorCallback(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public final void onCursorLoaded(Object mCursorResult) {
        Cursor cursor = (Cursor) mCursorResult;
        if (this.detailsView.messageCursor != null) {
            this.detailsView.messageCursor.close();
        }
        this.detailsView.messageCursor = cursor;

        NCEMessagesImpl.getInstance().setCursor(cursor);

        if (SMSDetailsView.receivedOrSentSms) {
            SMSDetailsView.receivedOrSentSms = false;
        }
    }
}
