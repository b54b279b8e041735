/*
 * Scrolls the thread list to its unread position once. This happens on the first global layout,
 * after needsScrollFix is set, in which the list has at least one child.
 */
package ph.privivex.nce.messages;

import android.os.Build;
import android.view.ViewTreeObserver;

class UnreadScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final SMSDetailsView detailsView;

    UnreadScrollLayoutListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void onGlobalLayout() {
        if (this.detailsView.needsScrollFix && this.detailsView.smsThreadDetailsListView.getChildCount() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from API 16 onward. On older versions
                // the listener stays attached, but clearing needsScrollFix stops later layouts
                // from scrolling again.
                this.detailsView.smsThreadDetailsListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            this.detailsView.scrollToUnreadPosition(true);
            this.detailsView.needsScrollFix = false;
        }
    }
}
