/*
 * Hides the details view's tifLinearLayout with GONE, so it takes no layout space, at the time
 * this Runnable is run.
 */
package ph.privivex.nce.messages;

import android.view.View;

class HideTifLayoutRunnable implements Runnable {
    final SMSDetailsView detailsView;

    HideTifLayoutRunnable(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        this.detailsView.tifLinearLayout.setVisibility(View.GONE);
    }
}
