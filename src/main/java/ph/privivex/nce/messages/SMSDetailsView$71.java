package ph.privivex.nce.messages;

import android.view.View;

/**
 * Runnable that hides tifLinearLayout.
 */
class SMSDetailsView$71 implements Runnable {
    final SMSDetailsView detailsView;

    SMSDetailsView$71(SMSDetailsView detailsView) {
        this.detailsView = detailsView;
    }

    @Override
    public void run() {
        this.detailsView.tifLinearLayout.setVisibility(View.GONE);
    }
}
