/*
 * Inserts a chosen emoticon into the compose text when the chat can take it; otherwise empties the
 * compose field and shows an invalid-recipient snackbar. The editable, the selection ends and the
 * item are captured when the runnable is built and read only when it runs.
 */
package ph.privivex.nce.messages;

import android.text.Editable;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

class EmoticonInsertRunnable implements Runnable {
    final EmoticonClickListener emoticonListener;
    final HalfPriceAndroidClientActivity activity;
    final Editable editable;
    final int start;
    final int end;
    final CharSequence item;

    EmoticonInsertRunnable(EmoticonClickListener emoticonListener, HalfPriceAndroidClientActivity activity, Editable editable, int start, int end, CharSequence item) {
        this.emoticonListener = emoticonListener;
        this.activity = activity;
        this.editable = editable;
        this.start = start;
        this.end = end;
        this.item = item;
    }

    @Override
    public void run() {
        // Any one condition allows insertion: a sendable details view, a valid recipient, activity
        // page 4, or a recipient contact panel on screen.
        if ((this.activity.messagesManager.smsDetailsView != null && this.activity.messagesManager.smsDetailsView.isSendable)
                || this.emoticonListener.detailsView.isValidRecipient() || this.activity.currentPage == 4 || ((this.activity.messagesManager.recipientSelection != null && this.activity.messagesManager.recipientSelection.contactPanel != null && this.activity.messagesManager.recipientSelection.contactPanel.isShown()))) {
            // The selection ends may come in either order, so min and max give the range; start 5
            // and end 2 replace characters 2 to 5 with the whole item.
            this.editable.replace(Math.min(this.start, this.end), Math.max(this.start, this.end), this.item, 0, this.item.length());
        } else {
            this.emoticonListener.detailsView.composeMessage.setText("");
            SnackBarManager.showSnackBar(this.emoticonListener.detailsView.smsThreadDetailsListView, StringUtils.getString(R.string.message_invalid_chat_recipient));
        }
    }
}
