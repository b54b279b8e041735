package ph.privivex.nce.messages;

import android.text.Editable;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Posted to the UI thread, so the check and the text change happen there.
 */
class SMSDetailsView$31$1 implements Runnable {
    final SMSDetailsView$31 this$1;
    final HalfPriceAndroidClientActivity val$mActivity;
    final Editable val$editable;
    final int val$start;
    final int val$end;
    final CharSequence val$item;

    SMSDetailsView$31$1(SMSDetailsView$31 listener, HalfPriceAndroidClientActivity instance, Editable text, int min, int max, CharSequence item) {
        this.this$1 = listener;
        this.val$mActivity = instance;
        this.val$editable = text;
        this.val$start = min;
        this.val$end = max;
        this.val$item = item;
    }

    @Override
    public void run() {
        // Insertion is allowed when the view is sendable, the recipient is valid, page 4 is
        // showing, or the recipient selection is on screen.
        if ((this.val$mActivity.messagesManager.smsDetailsView != null && this.val$mActivity.messagesManager.smsDetailsView.isSendable)
                || this.this$1.this$0.isValidRecipient() || this.val$mActivity.currentPage == 4 || ((this.val$mActivity.messagesManager.recipientSelection != null && this.val$mActivity.messagesManager.recipientSelection.contactPanel != null && this.val$mActivity.messagesManager.recipientSelection.contactPanel.isShown()))) {
            // min and max order the bounds because a backward selection has start after end; for
            // example, start 7 and end 3 replace 3..7.
            this.val$editable.replace(Math.min(this.val$start, this.val$end), Math.max(this.val$start, this.val$end), this.val$item, 0, this.val$item.length());
        } else {
            // Otherwise the typed text is cleared and an invalid recipient notice is shown.
            this.this$1.this$0.composeMessage.setText("");
            SnackBarManager.showSnackBar(this.this$1.this$0.smsThreadDetailsListView, StringUtils.getString(R.string.message_invalid_chat_recipient));
        }
    }
}
