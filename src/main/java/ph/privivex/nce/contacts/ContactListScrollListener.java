/*
 * Scroll listener for the contact list that ties scroll state to avatar loading and overlay
 * visibility. When scrolling stops, it re-enables avatar fetching and posts a message with arg1 0
 * to the activity's handler after a delay. While the list is scrolling, it disables fetching and
 * shows either the fast scroller or the attach panel, depending on whether the list sits exactly
 * at its top. It also hides the keyboard.
 */
package ph.privivex.nce.contacts;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.utils.Common;

/**
 * Scroll listener for the contact list RecyclerView — posts a delayed message
 * when scrolling stops, toggles the avatar fetcher, and updates FastScroller
 * and panel visibility based on scroll position.
 */
class ContactListScrollListener extends RecyclerView.OnScrollListener {
    final MessageRecipientSelectionActivity activity;

    ContactListScrollListener(MessageRecipientSelectionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            android.os.Message msgObj = new android.os.Message();
            msgObj.arg1 = 0;
            // The message goes out 800 ms after the list becomes idle; the handler decides what
            // arg1 0 triggers.
            activity.safeHandler.sendMessageDelayed(msgObj, 800);
            // Fetching is switched back on here because every non-idle state below switches it
            // off.
            VoopeeApplication.avatarFetcher.setFetchingEnabled(true);
        } else {
            // Turn off avatar fetcher if scrolling
            VoopeeApplication.avatarFetcher.setFetchingEnabled(false);
            // The list counts as at its top only when item 0 is laid out, is the first visible
            // item, and has its top edge at 0. The null check comes first, so getTop is never
            // called on a missing view.
            if (MessageRecipientSelectionActivity.layoutManager.findViewByPosition(0) == null
                    || MessageRecipientSelectionActivity.layoutManager.findFirstVisibleItemPosition() != 0
                    || MessageRecipientSelectionActivity.layoutManager.findViewByPosition(0).getTop() != 0) {
                // In selection mode 2 the fast scroller is not shown, even when the list is
                // scrolled away from the top.
                if (MessageRecipientSelectionActivity.selectionMode != 2) {
                    activity.fastScroller.setVisibility(View.VISIBLE);
                }
                activity.attachPanel.setVisibility(View.GONE);
            } else {
                activity.fastScroller.setVisibility(View.GONE);
                activity.attachPanel.setVisibility(View.VISIBLE);
            }
            Common.prepareForScroll();
            Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
    }
}
