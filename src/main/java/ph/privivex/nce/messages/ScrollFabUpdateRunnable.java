/*
 * Decides whether the scroll-up button shows after the list has scrolled. The button is hidden
 * when the keyboard is visible or when last visible position + 4 exceeds the item count. It is
 * shown only when at least three items lie beyond the last visible one, no delete is pending, the
 * unread pop-up is GONE and the keyboard is hidden.
 */
package ph.privivex.nce.messages;

import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;

class ScrollFabUpdateRunnable implements Runnable {
    final ThreadScrollListener scrollListener;

    ScrollFabUpdateRunnable(ThreadScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    @Override
    public void run() {
        // With 20 items, a last visible position of 16 passes (16 + 4 = 20), but 17 hides the
        // button.
        if (this.scrollListener.detailsView.layoutManager.findLastVisibleItemPosition() + 4 <= SMSDetailsView.threadAdapter.getItemCount() && !HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
            // If only these extra checks fail, the button keeps its current state rather than
            // being hidden.
            if (this.scrollListener.detailsView.layoutManager.findLastVisibleItemPosition() + 3 < SMSDetailsView.threadAdapter.getItemCount() && !MessagesThreadView.pendingDelete && this.scrollListener.detailsView.unreadPopUp.getVisibility() == View.GONE && !HalfPriceAndroidClientActivity.getInstance().isKeyboardVisible()) {
                this.scrollListener.detailsView.fabScrollUp.show();
            }
        } else {
            this.scrollListener.detailsView.fabScrollUp.hide();
        }
    }
}
