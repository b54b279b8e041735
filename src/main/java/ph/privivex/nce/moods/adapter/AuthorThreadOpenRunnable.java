/*
 * Opens a post author's message thread for AuthorMessagesClickListener. It clears the pending
 * text, opens the listener's threadId through the activity's MessagesManager, sets state 7 on both
 * the manager and Common, resets the session and shows the messages page.
 */
package ph.privivex.nce.moods.adapter;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.utils.Common;

class AuthorThreadOpenRunnable implements Runnable {
    final AuthorMessagesClickListener messagesClickListener;
    
    AuthorThreadOpenRunnable(final AuthorMessagesClickListener messagesClickListener) {
        this.messagesClickListener = messagesClickListener;
    }
    
    @Override
    public void run() {
        Common.getInstance().setPendingText("");
        final MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
        messagesManager.openThread(this.messagesClickListener.threadId, true);
        messagesManager.state = 7;
        Common.getInstance().setState(7);
        HalfPriceAndroidClientActivity.getInstance();
        HalfPriceAndroidClientActivity.resetSession();
        HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
        // The row's postSms view is made clickable and enabled again only after the messages page
        // is shown.
        this.messagesClickListener.viewHolder.postSms.setClickable(true);
        this.messagesClickListener.viewHolder.postSms.setEnabled(true);
    }
}
