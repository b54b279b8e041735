/*
 * Opens the wall owner's message thread for WallOwnerMessagesClickListener. It clears the pending
 * text, opens threadId through MessagesManager, sets state 7 on the manager and on Common, resets
 * the session and shows the messages page.
 */
package ph.privivex.nce.moods.adapter;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.utils.Common;

class WallOwnerThreadOpenRunnable implements Runnable {
    final WallOwnerMessagesClickListener messagesClickListener;
    
    WallOwnerThreadOpenRunnable(final WallOwnerMessagesClickListener messagesClickListener) {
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
        // Only after the messages page is shown is the header's postSmsUserWall view made
        // clickable and enabled again.
        this.messagesClickListener.viewHolder.postSmsUserWall.setClickable(true);
        this.messagesClickListener.viewHolder.postSmsUserWall.setEnabled(true);
    }
}
