/*
 * Adds every emoji queued in the details view's pendingEmojis list to the recent emoticons table,
 * then has the view reload its recent emoticons.
 */
package ph.privivex.nce.messages;

import java.util.ArrayList;

import ph.privivex.nce.database.RecentEmoticonsTable;

class AddRecentEmojisRunnable implements Runnable {
    final SMSDetailsView detailsView;

    AddRecentEmojisRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        if (this.detailsView.pendingEmojis != null && this.detailsView.pendingEmojis.size() > 0) {
            // The loop runs over a copy, so a change to the shared list while rows are being
            // written does not break it.
            for (CharSequence emoji : new ArrayList<>(this.detailsView.pendingEmojis)) {
                RecentEmoticonsTable.addRecentEmoticonText(emoji);
            }
            this.detailsView.loadRecentEmoticons();
        }
    }
}
