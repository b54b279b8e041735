package ph.privivex.nce.moods.adapter;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.utils.Common;

/**
 * Deferred step that clears pending text, opens the post's thread and shows the messages page.
 */
class MoodsPostsAdapter$10$1 implements Runnable {
    final MoodsPostsAdapter$10 this$1;
    
    MoodsPostsAdapter$10$1(final MoodsPostsAdapter$10 this$1) {
        this.this$1 = this$1;
    }
    
    @Override
    public void run() {
        Common.getInstance().setPendingText("");
        final MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
        messagesManager.openThread(this.this$1.threadId, true);
        // State 7 is written to both the manager and Common so they agree.
        messagesManager.state = 7;
        Common.getInstance().setState(7);
        HalfPriceAndroidClientActivity.getInstance();
        HalfPriceAndroidClientActivity.resetSession();
        HalfPriceAndroidClientActivity.getInstance().showMessagesPage();
        // postSms is made clickable again only after the page switch.
        this.this$1.viewHolder.postSms.setClickable(true);
        this.this$1.viewHolder.postSms.setEnabled(true);
    }
}
