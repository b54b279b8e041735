/*
 * Watches layout changes of the view it is attached to. When the view's bottom edge moves and the
 * last visible position stored in activeThreadId is the adapter's last item, it posts a scroll to
 * the last message. This is skipped while there are unread messages.
 */
package ph.privivex.nce.messages;

import android.view.View;

class ThreadListLayoutChangeListener implements View.OnLayoutChangeListener {
    final SMSDetailsView detailsView;

    ThreadListLayoutChangeListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        new StringBuilder("bottom:: ").append(bottom).append(", oldBottom:: ").append(oldBottom);
        // Only a growing bottom refreshes activeThreadId. When the view shrinks, the position
        // recorded before the change is used, so a list that was at its end stays pinned there.
        if (bottom > oldBottom) {
            SMSDetailsView.activeThreadId = this.detailsView.layoutManager.findLastVisibleItemPosition();
        }
        // For example, with 12 items activeThreadId must be 11. The null and empty-adapter checks
        // come before the getItemCount calls that depend on them.
        if (!this.detailsView.hasUnread && bottom != oldBottom && this.detailsView.layoutManager != null && this.detailsView.smsThreadDetailsListView != null && this.detailsView.smsThreadDetailsListView.getAdapter() != null && this.detailsView.smsThreadDetailsListView.getAdapter().getItemCount() > 0 && SMSDetailsView.activeThreadId == this.detailsView.smsThreadDetailsListView.getAdapter().getItemCount() - 1) {
            new StringBuilder("lastVisiblePosition:: ").append(SMSDetailsView.activeThreadId).append(", mThreadRecyclerAdapter.getItemCount():: ").append(this.detailsView.smsThreadDetailsListView.getAdapter().getItemCount() - 1);
            // Posting delays the scroll until after the current layout pass.
            this.detailsView.smsThreadDetailsListView.post(new ScrollToLastMessageRunnable(this));
        }
    }
}
