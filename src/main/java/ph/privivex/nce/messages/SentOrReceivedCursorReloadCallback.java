/*
 * Applies a reloaded message cursor after a send or receive: the old cursor is closed, and the new
 * one is stored on the SMSDetailsView and passed to NCEMessagesImpl. Unlike MessageCursorCallback
 * and SentOrReceivedCursorCallback, it clears both the receivedOrSentSms flag and the SmsObserver
 * reload flag.
 */
package ph.privivex.nce.messages;

import android.database.Cursor;

import ph.privivex.nce.model.Callback;

class SentOrReceivedCursorReloadCallback extends Callback {
    final SMSDetailsView detailsView;

    SentOrReceivedCursorReloadCallback(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public final void onCursorLoaded(Object mCursorResult) {
        Cursor cursor = (Cursor) mCursorResult;
        if (this.detailsView.messageCursor != null) {
            this.detailsView.messageCursor.close();
        }
        this.detailsView.messageCursor = cursor;

        // receivedOrSentSms is cleared before the cursor reaches NCEMessagesImpl, while
        // needsReload is cleared only after.
        if (SMSDetailsView.receivedOrSentSms) {
            SMSDetailsView.receivedOrSentSms = false;
        }

        NCEMessagesImpl.getInstance().setCursor(cursor);

        if (SmsObserver.needsReload) {
            SmsObserver.needsReload = false;
        }
    }
}
