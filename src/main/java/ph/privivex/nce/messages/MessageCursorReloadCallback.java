/*
 * Applies a reloaded message cursor in the same way. The view's previous cursor is closed, the new
 * one replaces it on the view and in NCEMessagesImpl, and a pending SmsObserver reload flag is
 * reset.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.model.Callback;

class MessageCursorReloadCallback extends Callback {
    final SMSDetailsView detailsView;

    MessageCursorReloadCallback(SMSDetailsView detailsView) {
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

        if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
        }
    }
}
