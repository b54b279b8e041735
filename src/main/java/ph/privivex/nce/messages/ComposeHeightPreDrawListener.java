/*
 * Measures the compose box once, just before it is drawn, and works out the compose field's
 * maximum height from that height and maxLines.
 */
package ph.privivex.nce.messages;

import android.view.ViewTreeObserver;

class ComposeHeightPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final SMSDetailsView detailsView;

    ComposeHeightPreDrawListener(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public boolean onPreDraw() {
        // The listener removes itself first, so the measurement is taken only once.
        this.detailsView.composeMessage.getViewTreeObserver().removeOnPreDrawListener(this);
        this.detailsView.defaultComposeHeight = this.detailsView.composeMessage.getMeasuredHeight();
        this.detailsView.maxHeight = this.detailsView.defaultComposeHeight;
        // Each extra line adds the base height minus 5. With a base of 50 and maxLines 3, the loop
        // runs twice and maxHeight becomes 50 + 45 + 45 = 140.
        int extra = this.detailsView.maxHeight - 5;
        for (int i = 0; i < this.detailsView.maxLines - 1; i++) {
            this.detailsView.maxHeight += extra;
        }
        new StringBuilder("MaxHeight onPreDraw ").append(this.detailsView.maxHeight);
        // Returning true lets the current draw go ahead.
        return true;
    }
}
