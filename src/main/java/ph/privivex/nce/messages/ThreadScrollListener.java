/*
 * Tracks scrolling of the thread list to drive its helper views. While the list moves, the avatar
 * and MMS photo fetchers are paused; when it comes to rest they resume and the last visible
 * position is stored in activeThreadId. Both of these cases also reset pendingDelete and update
 * the scroll-up button. Each scroll step marks the thread read once the last item is fully visible
 * and unread messages exist. It shows the load-more bar only at the top of a list of 30 or more
 * items, posts a ScrollFabUpdateRunnable, and stores whether the last item is visible in
 * isListLoaded.
 */
package ph.privivex.nce.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;

class ThreadScrollListener extends RecyclerView.OnScrollListener {
    final SMSDetailsView detailsView;

    ThreadScrollListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Any state other than idle means scrolling, so the avatar and MMS photo fetchers
        // pause until the list is idle again.
        if (newState != RecyclerView.SCROLL_STATE_IDLE) {
            VoopeeApplication.avatarFetcher.setPauseWork(true);
            VoopeeApplication.mmsPhotoFetcher.setPauseWork(true);
            // Once at least four items lie beyond the last visible one, the pending delete is
            // dropped. With 20 items, position 15 clears it (15 + 4 < 20), but 16 does not.
            if (this.detailsView.layoutManager.findLastVisibleItemPosition() + 4 < SMSDetailsView.threadAdapter.getItemCount()) {
                MessagesThreadView.pendingDelete = false;
            }
            // While pendingDelete is still set the button stays hidden. Showing it also needs the
            // unread pop-up to be GONE and the keyboard hidden.
            if (MessagesThreadView.pendingDelete) {
                this.detailsView.fabScrollUp.hide();
            } else if (this.detailsView.layoutManager.findLastVisibleItemPosition() + 4 < SMSDetailsView.threadAdapter.getItemCount() && !MessagesThreadView.pendingDelete && this.detailsView.unreadPopUp.getVisibility() == View.GONE && !HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                this.detailsView.fabScrollUp.show();
            }
        } else {
            if (this.detailsView.layoutManager != null) {
                new StringBuilder("lastVisiblePosition:: ").append(SMSDetailsView.activeThreadId);
                // The position recorded at rest is what ThreadListLayoutChangeListener compares
                // with the last item to decide whether to keep the list pinned.
                SMSDetailsView.activeThreadId = this.detailsView.layoutManager.findLastVisibleItemPosition();
            }
            // Resumes the image work that was paused while the list was moving.
            VoopeeApplication.avatarFetcher.setPauseWork(false);
            VoopeeApplication.mmsPhotoFetcher.setPauseWork(false);
            // The same reset and button logic as in the moving case runs once more at rest.
            if (this.detailsView.layoutManager.findLastVisibleItemPosition() + 4 < SMSDetailsView.threadAdapter.getItemCount()) {
                MessagesThreadView.pendingDelete = false;
            }
            if (MessagesThreadView.pendingDelete) {
                this.detailsView.fabScrollUp.hide();
            } else if (this.detailsView.layoutManager.findLastVisibleItemPosition() + 4 < SMSDetailsView.threadAdapter.getItemCount() && !MessagesThreadView.pendingDelete && this.detailsView.unreadPopUp.getVisibility() == View.GONE && !HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                this.detailsView.fabScrollUp.show();
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Uses the last completely visible position, so a partly shown last row does not mark the
        // thread read. With 20 items, position 19 must be fully shown.
        if (this.detailsView.smsThreadDetailsListView != null && this.detailsView.layoutManager.findLastCompletelyVisibleItemPosition() >= SMSDetailsView.threadAdapter.getItemCount() - 1 && this.detailsView.hasUnread) {
            new StringBuilder("hasUnread onscroll lastVisiblePos::").append(this.detailsView.layoutManager.findLastVisibleItemPosition());
            new StringBuilder("hasUnread onscroll lastCompleteVisible::").append(this.detailsView.layoutManager.findLastCompletelyVisibleItemPosition());
            new StringBuilder("hasUnread onscroll totalItemCount::").append(SMSDetailsView.threadAdapter.getItemCount());
            new StringBuilder("hasUnread onscroll::").append(this.detailsView.hasUnread);
            this.detailsView.markThreadRead();
        }
        new StringBuilder("linearLayoutManager.findFirstVisibleItemPosition() ::").append(this.detailsView.layoutManager.findFirstVisibleItemPosition());
        new StringBuilder("linearLayoutManager.findLastVisibleItemPosition() ::").append(this.detailsView.layoutManager.findLastVisibleItemPosition());
        new StringBuilder("mThreadRecyclerAdapter.getItemCount() ::").append(SMSDetailsView.threadAdapter.getItemCount());
        new StringBuilder("listIsAtTop() ::").append(this.detailsView.isFirstItemVisible());
        if (!(this.detailsView.smsThreadDetailsListView == null || this.detailsView.smsThreadDetailsListView.getChildAt(0) == null)) {
            new StringBuilder("smsThreadDetailsListView.getChildAt(0).getTop() ::").append(this.detailsView.smsThreadDetailsListView.getChildAt(0).getTop());
        }
        new StringBuilder("!noMessagesLeft ::").append(!this.detailsView.isNativeLoad);
        // Load-more appears only when position 0 is the first visible item and isFirstItemVisible
        // reports true, the list holds at least 30 items, and isNativeLoad is false. A list of 29
        // items never shows it.
        if (this.detailsView.layoutManager.findFirstVisibleItemPosition() == 0 && SMSDetailsView.threadAdapter.getItemCount() >= 30 && !this.detailsView.isNativeLoad && this.detailsView.isFirstItemVisible()) {
            this.detailsView.layoutLoadMore.setVisibility(View.VISIBLE);
        } else {
            this.detailsView.layoutLoadMore.setVisibility(View.GONE);
        }
        if (this.detailsView.fabScrollUp != null) {
            // The button check is posted, so it runs after this callback returns and reads the
            // positions at that point.
            this.detailsView.fabScrollUp.post(new ScrollFabUpdateRunnable(this));
        }
        // isListLoaded is refreshed on every scroll step from isLastItemVisible.
        SMSDetailsView.isListLoaded = this.detailsView.isLastItemVisible();
    }
}
