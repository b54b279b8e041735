package ph.privivex.nce.contacts;

import android.text.Editable;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

/**
 * Runnable that inserts an emoticon into the compose message — replaces the
 * selected text range with the emoticon when the current screen accepts it,
 * otherwise clears the field and shows a warning snackbar.
 */
class InsertEmoticonRunnable implements Runnable {
    /**
     * Host activity. parent.activity is the recipient screen.
     */
    final HalfPriceAndroidClientActivity activity;
    final Editable editable;
    final int start;
    final int end;
    final CharSequence text;
    final EmoticonItemClickListener parent;

    InsertEmoticonRunnable(EmoticonItemClickListener parent, HalfPriceAndroidClientActivity activity,
                           Editable editable, int start, int end, CharSequence text) {
        this.parent = parent;
        this.activity = activity;
        this.editable = editable;
        this.start = start;
        this.end = end;
        this.text = text;
    }

    /**
     * In the condition, && binds before ||: sendable needs a non-null details view, and either of
     * the other two tests passes alone.
     */
    @Override
    public void run() {
        // Insert only when the conversation is sendable, page 4 is shown or the contact panel is visible
        if (activity.messagesManager.smsDetailsView != null
                && activity.messagesManager.smsDetailsView.isSendable
                || activity.currentPage == 4
                || (activity.messagesManager.recipientSelection != null
                && activity.messagesManager.recipientSelection.contactPanel != null
                && activity.messagesManager.recipientSelection.contactPanel.isShown())) {
            // Min and max handle a backwards selection. An empty selection inserts at the cursor.
            editable.replace(Math.min(this.start, this.end),
                    Math.max(this.start, this.end),
                    this.text, 0, this.text.length());
        } else {
            // The whole compose text is wiped, not just left unchanged, and a warning is shown.
            parent.activity.composeMessage.setText("");
            SnackBarManager.show(parent.activity.contactList,
                    StringUtils.getString(R.string.snack_nosms_in_number));
        }
    }
}
